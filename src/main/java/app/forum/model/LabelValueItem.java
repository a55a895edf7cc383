/*
 * Plain pair of a label and its value, both strings.
 */
package app.forum.model;

public class LabelValueItem {
    public String label;
    public String value;
}
