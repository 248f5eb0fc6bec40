/*
 * Pairs an Expression with a display label; the expression is fixed at construction, while
 * setLabel can replace the label.
 */
package com.syberen.calc;

public class HistoryEntry
{

    private String label;
    private Expression expression;

    public HistoryEntry(Expression expression, String label)
    {
        this.expression = expression;
        this.label = label;
    }

    public Expression getExpression()
    {
        return expression;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

}
