package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's attribute filter: an SQL where clause and a postfix clause (order by ...).
 */
public interface IQueryFilter {

    String getWhereClause();

    void setWhereClause(String whereClause);

    String getPostfixClause();

    void setPostfixClause(String postfixClause);
}
