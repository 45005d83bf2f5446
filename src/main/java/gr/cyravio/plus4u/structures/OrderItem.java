/*
 * Plain mutable holder for one order line: code, title, quantity and price, all starting empty or
 * zero.
 */
package gr.cyravio.plus4u.structures;

public class OrderItem {
    public String Code = "";
    public String Title = "";
    public int Quantity = 0;
    public float Price = 0.00f;
}
