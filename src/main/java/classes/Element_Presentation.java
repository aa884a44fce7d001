/*
 * Carries one entry made of an int Image, a title and description, two int sizes and an int arrow
 * value. They are set through the constructor or the setters, and no range or sign check is made
 * on any of the ints.
 */
package classes;

public class Element_Presentation
{
	private int Image;
	private String Title;
	private String Description;
	private int iWidthPurcent;
	private int iHeightPurcent;
	private int iArrow;
	
	/**
	 * Leaves Image, both sizes and iArrow at 0 and both strings null.
	 */
	public Element_Presentation() {  }
	
	/**
	 * Arguments are stored in order: width goes to iWidthPurcent, height to iHeightPurcent and
	 * arrow to iArrow.
	 */
	public Element_Presentation(int image, String title, String description, int width, int height, int arrow)
    {
        this.Image = image;
        this.Title = title;
        this.Description = description;
        this.iWidthPurcent =width;
        this.iHeightPurcent = height;
        this.iArrow = arrow;
    }
    
	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}
  
	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	public int getImage() {
		return Image;
	}

	public void setImage(int image) {
		this.Image = image;
	}
	
	public int getWidthPurcent() {
		return iWidthPurcent;
	}

	public void setWidthPurcent(int width) {
		this.iWidthPurcent = width;
	}
	
	public int getHeightPurcent() {
		return iHeightPurcent;
	}

	public void setHeightPurcent(int height) {
		this.iHeightPurcent = height;
	}
	
	public int getArrow() {
		return iArrow;
	}

	public void setArrow(int arrow) {
		this.iArrow = arrow;
	}
}
