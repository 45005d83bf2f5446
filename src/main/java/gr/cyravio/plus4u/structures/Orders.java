/*
 * Mutable container pairing a list of Order objects with a message string, both starting empty.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class Orders {
    public ArrayList<Order> ListOrders = new ArrayList<Order>();
    public String Message = "";
}
