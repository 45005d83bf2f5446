/*
 * Mutable record of string fields describing a pickup point; every string starts empty.
 */
package gr.cyravio.plus4u.structures;

public class PickupPoint {
    public String id = "";
    public String title = "";
    public String city = "";
    public String address = "";
    public String prefix = "";
    public String admin_ship_id = "";
    public String checkout_apostoli = "";
    public String postal = "";
    public String map = "";
    /**
     * Stays -1 until a caller assigns a position.
     */
    public int index = -1;
}
