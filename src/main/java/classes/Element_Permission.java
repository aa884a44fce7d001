package classes;

/**
 * Permission demandée par l'écran des permissions, et si elle est obligatoire.
 */
public class Element_Permission
{
	private String sPermission;
	private boolean bObligatoire;

	public Element_Permission(String sPermission, boolean bObligatoire)
	{
		this.sPermission = sPermission;
		this.bObligatoire = bObligatoire;
	}

	public String getsPermission() {
		return sPermission;
	}

	public boolean isbObligatoire() {
		return bObligatoire;
	}
}
