/*
 * Mutable id and title pair, both starting as empty strings.
 */
package gr.cyravio.plus4u.structures;

public class PushCategoryObject {
    public String Id = "";
    public String Title = "";
}
