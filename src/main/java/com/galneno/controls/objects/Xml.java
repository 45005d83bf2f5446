/*
 * Parses XML from a string, an InputSource or a File into its root Element, then reads typed
 * values, attributes and descendant elements from it. Every parse goes through newFactory, which
 * turns off external entities and external DTD loading where the parser supports those features.
 * The readers search by tag name through all descendants and take the first match in document
 * order. A null input, a missing tag or a bad number ends in null, an empty array or a
 * caller-given default instead of an exception. getString falls back to two static flags shared by
 * all callers unless its four-argument form is used.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** 
 * Xml provides static methods for parsing XML and reading values, attributes and elements from it.<br/>
 */
@SuppressWarnings("UnusedDeclaration")
public class Xml {
    /**
     * Default for getString's three-argument form: when true, a missing value and a literal "null"
     * text in any case both become "".
     */
    public static boolean null_to_empty;
    /**
     * Default for getString's three-argument form: when true, a missing tag or value becomes ""
     * instead of null.
     */
    public static boolean missing_to_empty;

    public static Element parse(final String xml_string_source) throws Exception {
        // Parse errors from the string form surface as exceptions from the InputSource overload.
        return parse(Strings.StringToInputSource(xml_string_source));
    } // end method: parse

    public static Element parse(final InputSource xml_input) throws Exception {
        final DocumentBuilder db;
        final DocumentBuilderFactory dbf;

        dbf = newFactory();
        db = dbf.newDocumentBuilder();
        // Returns the document's root element; malformed XML makes parse throw.
        return db.parse(xml_input).getDocumentElement();
    } // end method: parse

    public static Element parse(final File xml_input) throws Exception {
        final DocumentBuilder db;
        final DocumentBuilderFactory dbf;

        dbf = newFactory();
        db = dbf.newDocumentBuilder();
        return db.parse(xml_input).getDocumentElement();
    } // end method: parse

    // Factory that does not load external entities or DTDs; unsupported features are skipped
    private static DocumentBuilderFactory newFactory() {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return dbf;
    } // end method: newFactory

    /**
     * setFeature throws for a feature the parser does not know. The failure is ignored, so the
     * factory keeps that parser's default for the feature and parsing can still go ahead.
     */
    private static void disableFeature(final DocumentBuilderFactory dbf, final String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (final Exception ignored) {}
    } // end method: disableFeature

    public static boolean hasKey(final Element parent, final String search_key) {
        boolean return_flag;

        //noinspection ConstantConditions
        return_flag = false;
        // The search covers all descendants of parent, not just direct children, so a tag nested
        // at any depth counts as present.
        if (parent != null && !Strings.isEmptyOrNull(search_key)) {
            try {
                // getElementsByTagName returns an empty list rather than null, so the list length
                // is checked.
                if (parent.getElementsByTagName(search_key).getLength() > 0) {
                    return_flag = true;
                }
            } catch (final Exception ignored) {}
        }
        return return_flag;
    } // end method: hasKey

    public static String getValue(final Element node) {
        try {
            // Returns the value of the first child: for <a>5</a> that is "5". For <a><b/></a> the
            // first child is an element whose node value is null. A null node or an element with
            // no children throws and yields null.
            return node.getFirstChild().getNodeValue();
        } catch (final Exception ignored) {
            return null;
        }
    } // end method: getValue

    public static String getValue(final Element parent, final String search_key) {
        try {
            // Takes the first descendant named search_key in document order, then the value of its
            // first child. With <r><x>1</x><g><x>2</x></g></r> the result is "1"; an empty <x/> or
            // a missing tag ends in null.
            return parent.getElementsByTagName(search_key).item(0).getChildNodes().item(0).getNodeValue();
        } catch (final Exception ignored) {
            return null;
        }
    } // end method: getValue

    public static String getString(final Element parent, final String search_key) {
        return getString(parent, search_key, null_to_empty, missing_to_empty);
    } // end method: getString

    public static String getString(final Element parent, final String search_key, final boolean null_to_empty, final boolean missing_to_empty) {
        final String return_value;

        return_value = getValue(parent, search_key);
        if (return_value == null) {
            // A missing value gives "" if either flag is set, else null.
            return (null_to_empty || missing_to_empty) ? "" : null; //NON-NLS
        } else {
            // Only null_to_empty turns literal text such as "NULL" into ""; missing_to_empty
            // leaves it as it is.
            return (null_to_empty && return_value.equalsIgnoreCase("null")) ? "" : return_value; //NON-NLS
        } //end if-else
    } // end method: getString

    public static int getInt(final Element parent, final String search_key) {
        return getInt(parent, search_key, 0);
    } // end method: getInt

    public static int getInt(final Element parent, final String search_key, final int default_value) {
        final String string_value;
        int int_value;
 
        string_value = getValue(parent, search_key);
        if (string_value == null) {
            int_value = default_value;
        } else {
            try {
                // parseInt does not trim or accept decimals, so " 12" or "1.5" fall back to
                // default_value while "12" gives 12. A value beyond int range also falls back.
                int_value = Integer.parseInt(string_value);
            } catch (final Exception ignored) {
                int_value = default_value;
            } //end try-catch
        } //end if-else
        return int_value;
    } // end method: getInt

    public static long getLong(final Element parent, final String search_key) {
        return getLong(parent, search_key, 0);
    } // end method: getLong

    public static long getLong(final Element parent, final String search_key, final long default_value) {
        final String string_value;
        long int_value;

        string_value = getValue(parent, search_key);
        if (string_value == null) {
            int_value = default_value;
        } else {
            try {
                // Same rules as getInt but with long range, so "3000000000" parses here and falls
                // back in getInt.
                int_value = Long.parseLong(string_value);
            } catch (final Exception ignored) {
                int_value = default_value;
            } //end try-catch
        } //end if-else
        return int_value;
    } // end method: getLong

    public static double getDouble(final Element parent, final String search_key) {
        return getDouble(parent, search_key, 0);
    } // end method: getDouble

    public static double getDouble(final Element parent, final String search_key, final double default_value) {
        final String string_value;
        double double_value;

        string_value = getValue(parent, search_key);
        if (string_value == null) {
            double_value = default_value;
        } else {
            try {
                // Unlike the integer readers, Double.parseDouble ignores surrounding whitespace
                // and takes forms such as "1e3", giving 1000.0.
                double_value = Double.parseDouble(string_value);
            } catch (final Exception ignored) {
                double_value = default_value;
            } //end try-catch
        } //end if-else
        return double_value;
    } // end method: getDouble

    public static Float getFloat(final Element parent, final String search_key) {
        return getFloat(parent, search_key, (float) 0.0);
    } // end method: getFloat

    /**
     * The result is boxed from a primitive, so it is never null even when the tag is missing.
     */
    public static Float getFloat(final Element parent, final String search_key, final float default_value) {
        final String string_value;
        float float_value;

        string_value = getValue(parent, search_key);
        if (string_value == null) {
            float_value = default_value;
        } else {
            try {
                float_value = Float.parseFloat(string_value);
            } catch (final Exception ignored) {
                float_value = default_value;
            }
        }
        return float_value;
    } // end method: getFloat

    public static boolean getBoolean(final Element parent, final String search_key) {
        return getBoolean(parent, search_key, false);
    } // end method: getBoolean

    public static boolean getBoolean(final Element parent, final String search_key, final boolean default_value) {
        final String tag_string_value;
        final boolean tag_boolean_value;

        tag_string_value = getValue(parent, search_key);
        if (tag_string_value == null) {
            tag_boolean_value = default_value;
        } else {
            // The default applies only when no value is read. Any present text other than "1",
            // "true" or "on" (the last two in any case), such as "yes" or "0", gives false.
            tag_boolean_value = tag_string_value.equals("1") || tag_string_value.equalsIgnoreCase("true") || tag_string_value.equalsIgnoreCase("on");
        } //end if-else
        return tag_boolean_value;
    } // end method: getBoolean

    public static String getAttribute(final Element parent, final String search_key) {
        //noinspection ConstantConditions
        if (parent == null || Strings.isEmptyOrNull(search_key)) {
            return null;
        } else {
            try {
                // DOM getAttribute returns "" for an absent attribute, so null here means only a
                // null parent, an empty key or an exception.
                return parent.getAttribute(search_key);
            } catch (final Exception ignored) {
                return null;
            }
        } //end if-else-if
    } //end method: getAttribute

    public static Element[] getElements(final Element parent, final String search_key) {
        final Node[] return_list_nodes;
        final Element[] return_list_elements;

        return_list_nodes = getNodes(parent, search_key);
        return_list_elements = new Element[return_list_nodes.length];
        for (int i = 0; i < return_list_nodes.length; i++) {
            // The cast holds because getNodes keeps only element nodes.
            return_list_elements[i] = (Element)return_list_nodes[i];
        } //end for
        return return_list_elements;
    } // end method: getElements

    public static Element getElement(final Element parent, final String search_key) {
        return getElement(parent, search_key, 0);
    } // end method: getElement

    public static Element getElement(final Element parent, final String search_key, final int element_index) {
        // Returns null when getNode finds no element at that index.
        return (Element) getNode(parent, search_key, element_index);
    } // end method: getElement

    public static Node[] getNodes(final Element parent, final String search_key) {
        final ArrayList<Node> return_list;
        final NodeList nodes_list;
        Node current_node;

        //noinspection ConstantConditions
        if (parent == null || Strings.isEmptyOrNull(search_key)) {
            // Empty array rather than null, so callers can loop over the result directly.
            return new Node[0];
        } else {
            return_list = new ArrayList<Node>();
            try {
                nodes_list = parent.getElementsByTagName(search_key);
                if (nodes_list != null && nodes_list.getLength() > 0) {
                    for (int i = 0; i < nodes_list.getLength(); i++) {
                        current_node = nodes_list.item(i);
                        if (current_node.getNodeType() == Node.ELEMENT_NODE) {
                            return_list.add(current_node);
                        } //end if
                    } //end for
                } //end if
            } catch (final Exception ignored) {}
            // The result keeps document order, so entry 0 is the same element that getValue and
            // getNode read by default.
            return (return_list.toArray(new Node[return_list.size()]));
        } //end if-else
    } // end method: getNodes

    public static Node getNode(final Element parent, final String search_key) {
        return getNode(parent, search_key, 0);
    } // end method: getNode

    public static Node getNode(final Element parent, final String search_key, final int element_index) {
        final NodeList nodes_list;
        final Node return_node;

        //noinspection ConstantConditions
        if (parent == null || Strings.isEmptyOrNull(search_key)) {
            return null;
        } else {
            try {
                nodes_list = parent.getElementsByTagName(search_key);
                // element_index counts matches in document order from 0: with two matches, index 1
                // returns the second and index 2 returns null.
                if (nodes_list != null && (nodes_list.getLength() > element_index)) {
                    return_node = nodes_list.item(element_index);
                    if (return_node.getNodeType() == Node.ELEMENT_NODE) {
                        return return_node;
                    } else {
                        //noinspection ConstantConditions
                        return null; //ASSERT: The node at that index is not an element
                    } //end if-else
                } else {
                    //noinspection ConstantConditions
                    return null; //ASSERT: There is no node at that index
                } //end if-else
            } catch (final Exception ignored) {
                //noinspection ConstantConditions
                return null;
            }
        } //end if-else-if
    } //end method: getNode
} // end class
