/*
 * Holds one item as six strings and a flag. They are filled either by the seven-argument
 * constructor or field by field through the setters, with no checks or conversion on any value.
 */
package classes;

public class Element_Actus
{
	private String Image;
	private String Description;
	private String Link;
	private String PubDate;
	private String Type;
	private String ID;
	private boolean bFull;
	
	/**
	 * Leaves every string null and bFull false until the setters run.
	 */
	public Element_Actus() { }
	 
	public Element_Actus(String image, String description, String link, String pubDate, String type, String id, boolean bfull)
    {
        this.Image = image;
        this.Description = description;
        this.Link = link;
        this.PubDate =pubDate;
        this.Type = type;
        this.ID = id;
        this.bFull = bfull;
    }
    
	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		this.Image = image;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		this.Description = description;
	}
	public String getLink() {
		return Link;
	}
	public void setLink(String link) {
		this.Link = link;
	}
	public String getPubDate() {
		return PubDate;
	}
	public void setPubDate(String pubDate) {
		PubDate = pubDate;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		this.Type = type;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	
	
	/**
	 * The flag's getter and setter are named getFull and setFull, not after the field, so any code
	 * that looks up accessors by the field name will not find them.
	 */
	public boolean getFull() {
		return bFull;
	}

	public void setFull(boolean bfull) {
		this.bFull = bfull;
	}

}
