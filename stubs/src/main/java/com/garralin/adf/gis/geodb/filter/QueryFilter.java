package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's attribute filter.
 */
public class QueryFilter implements IQueryFilter {
    private String whereClause;
    private String postfixClause;

    @Override
    public String getWhereClause() {
        return whereClause;
    }

    @Override
    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public String getPostfixClause() {
        return postfixClause;
    }

    @Override
    public void setPostfixClause(String postfixClause) {
        this.postfixClause = postfixClause;
    }
}
