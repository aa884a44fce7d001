/*
 * Groups four strings (sName, sDescription, sMode and sNotification), set by the four-argument
 * constructor in that order or one by one through the setters, with no checks on any value.
 */
package classes;

public class Element_Params
{
	private String sName;
	private String sDescription;
	private String sMode;
	private String sNotification;
	
	/**
	 * All four strings stay null until they are set.
	 */
	public Element_Params() { }
	 
	public Element_Params(String Name, String Description, String Mode, String Notification)
    {
        this.sName = Name;
        this.sDescription = Description;
        this.sMode = Mode;
        this.sNotification = Notification;
    }
    
	public String getName() {
		return sName;
	}

	public void setName(String Name) {
		this.sName = Name;
	}
	
	public String getDescription() {
		return sDescription;
	}

	public void setDescription(String Description) {
		this.sDescription = Description;
	}
	
	public String getMode() {
		return sMode;
	}

	public void setMode(String Mode) {
		this.sMode = Mode;
	}
	
	public String getNotification() {
		return sNotification;
	}

	public void setNotification(String Notification) {
		this.sNotification = Notification;
	}
	
}
