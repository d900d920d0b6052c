/*
 * Holds one result key's total and rows; App sums the totals and appends the rows across
 * databases.
 */
package gallario;

import java.util.ArrayList;

public class GetItemsDesc {
    public int total;
    public ArrayList<Object> rows;

}
