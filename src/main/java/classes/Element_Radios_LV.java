/*
 * Holds one list entry for a station as six strings and a flag, and adds two comparators for
 * sorting such entries. RadiosComparatorFavoris orders by Favoris from high to low and
 * RadiosComparatorPays by Pays from low to high. Both use plain String.compareTo, so the order
 * follows character codes rather than numeric value.
 */
package classes;

import java.util.Comparator;

public class Element_Radios_LV
{
	private String Id;
	private String Titre;
	private String Image;
	private String Favoris;
	private String Pays;
	private String Url;
	private boolean bFull;
	
	public Element_Radios_LV() { }
	 
	public Element_Radios_LV(String id, String titre, String image, String favoris, String pays, String url, boolean bfull)
    {
        this.Id = id;
        this.Titre = titre;
        this.Image = image;
        this.Favoris =favoris;
        this.Pays = pays;
        this.Url = url;
        this.bFull = bfull;
    }
    
	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}
	public String getTitre() {
		return Titre;
	}
	public void setTitre(String titre) {
		this.Titre = titre;
	}
	public String getImage() {
		return Image;
	}
	public void setImage(String image) {
		this.Image = image;
	}
	public String getFavoris() {
		return Favoris;
	}
	public void setFavoris(String favoris) {
		Favoris = favoris;
	}
	public String getPays() {
		return Pays;
	}
	public void setPays(String pays) {
		this.Pays = pays;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		this.Url = url;
	}
	
	public boolean getFull() {
		return bFull;
	}

	public void setFull(boolean bfull) {
		this.bFull = bfull;
	}
	
	// Tri décroissant sur Favoris
	public static class RadiosComparatorFavoris implements Comparator<Object> { 

        /**
         * Throws ClassCastException when either argument is not an Element_Radios_LV, and
         * NullPointerException from compareTo when the second entry's Favoris is null.
         */
        @Override 
        public int compare(Object object1, Object object2) {
                String   xString1 = null;
                String   xString2 = null;

                if (object1 instanceof Element_Radios_LV && object2 instanceof Element_Radios_LV) {
                	xString1 = ((Element_Radios_LV) object1).getFavoris();
                	xString2 = ((Element_Radios_LV) object2).getFavoris();
                } 
                else 
                {
                        throw new ClassCastException();
                }
                // Arguments are swapped to reverse the order. As text, "9" against "10" compares
                // '9' with '1', so an entry with "9" sorts before one with "10".
                return xString2.compareTo(xString1);
        } 
	} 	
	
	public static class RadiosComparatorPays implements Comparator<Object> { 

        /**
         * Same type check as above; a null Pays on the first entry throws NullPointerException
         * from compareTo.
         */
        @Override 
        public int compare(Object object1, Object object2) {
        		String   xString1 = null;
                String   xString2 = null;

                if (object1 instanceof Element_Radios_LV && object2 instanceof Element_Radios_LV) {
                	xString1 = ((Element_Radios_LV) object1).getPays();
                	xString2 = ((Element_Radios_LV) object2).getPays();
                } 
                else 
                {
                        throw new ClassCastException();
                }
                // Natural String order, which is case-sensitive: "Z" (code 90) sorts before "a"
                // (code 97).
                return xString1.compareTo(xString2);
        } 
	}
	
}
