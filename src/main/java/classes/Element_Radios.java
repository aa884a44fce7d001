/*
 * Holds one station record as an int id and six strings, filled by the six-argument constructor or
 * by the setters, with no checks on any value.
 */
package classes;

public class Element_Radios
{
	/**
	 * Not set by either constructor, so it stays 0 until setId is called.
	 */
	private int id;
	private String Clef;
	private String Nom;
	private String URL;
	private String Image;
	private String Pays;
	private String Favoris;
	
	public Element_Radios() { }
	 
	/**
	 * Takes the six strings in field order after id; id itself is left untouched, so records built
	 * here all share id 0 until it is assigned.
	 */
	public Element_Radios(String clef, String nom, String url, String image, String pays, String favoris)
    {
        this.Clef = clef;
        this.Nom = nom;
        this.URL = url;
        this.Image = image;
        this.Pays =pays;
        this.Favoris = favoris;
    }
    
    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getClef() {
		return Clef;
	}

	public void setClef(String clef) {
		this.Clef = clef;
	}
	
	public String getNom() {
		return Nom;
	}

	public void setNom(String nom) {
		this.Nom = nom;
	}
	
	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		this.URL = url;
	}
	
	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		this.Image = image;
	}
	
	public String getPays() {
		return Pays;
	}

	public void setPays(String pays) {
		this.Pays = pays;
	}
	
	public String getFavoris() {
		return Favoris;
	}

	public void setFavoris(String favoris) {
		this.Favoris = favoris;
	}
	
}
