/*
 * Sort direction whose toString yields "ASC" or "DESC".
 */
package net.sysaza.cubes.utils.queries;

public enum QuerySortOrder {
    ASC("ASC"),
    DESC("DESC");

    private final String order;

    QuerySortOrder(String inOrder) {
        this.order = inOrder;
    }

    @Override
    public String toString() {
        return order;
    }
}
