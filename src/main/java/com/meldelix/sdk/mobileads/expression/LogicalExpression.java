package com.meldelix.sdk.mobileads.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Combines child expressions with AND, OR or NOT. The factories return null for null or empty
 * input instead of building an expression, so callers must check the result before evaluating it.
 */
public class LogicalExpression implements Expression {
	public static final String KEY_FAILING_SECOND_LEVEL_EXPRESSION = "failedExpression";
	
	public static enum Operator {
		AND, OR, NOT;
	}
	
	public static LogicalExpression not(Expression expressionToNot) {
		if(expressionToNot == null) {
			return null;
		}
		
		return new LogicalExpression(Operator.NOT, expressionToNot);
	}
	
	public static LogicalExpression and(Expression... expressionsToAnd) {
		if(expressionsToAnd == null || expressionsToAnd.length == 0) {
			return null;
		}
		
		return new LogicalExpression(Operator.AND, expressionsToAnd);
	}
	
	public static LogicalExpression or(Expression... expressionsToOr) {
		if(expressionsToOr == null || expressionsToOr.length == 0) {
			return null;
		}
		
		return new LogicalExpression(Operator.OR, expressionsToOr);
	}
	
	private final Operator operator;
	private final List<Expression> childExpressions;
	
	/**
	 * Children are copied into a new list in argument order. A null element is kept and fails only
	 * when evaluate reaches it.
	 */
	private LogicalExpression(Operator operator, Expression... childExpressions) {
		this.operator = operator;
		this.childExpressions = new ArrayList<Expression>(childExpressions.length);
		
		for(Expression expressionToAdd : childExpressions) {
			this.childExpressions.add(expressionToAdd);
		}
	}
	
	/**
	 * On a false result this writes the failing expression's text into properties under
	 * KEY_FAILING_SECOND_LEVEL_EXPRESSION, so the map must accept writes. NOT looks only at its
	 * first child.
	 */
	@Override
	public boolean evaluate(Map<String, Object> properties) {
		for(Expression childExpression : this.childExpressions) {
			boolean expressionResult = childExpression.evaluate(properties);
			
			// For the not operator we return the opposite value
			if(this.operator == Operator.NOT) {
				if(expressionResult) {
					properties.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, childExpression.toString());
					return false;
				} else {
					return true;
				}
			}
			
			// As soon as an AND expression evaluates to false, we can return false
			if(this.operator == Operator.AND && !expressionResult) {
				properties.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, childExpression.toString());
				return false;
			}
			
			// As soon as an OR expression evaluates to true, we can return true
			if(this.operator == Operator.OR && expressionResult) {
				return true;
			}
		}
		
		// If this is an OR expression that made it here, then all elements evaluated to false
		// If this is an AND expression that made it here, then all elements evaluated to true
		if(this.operator == Operator.OR) {
			// Every child of the OR failed, so the whole OR's text is recorded rather than a
			// single child's.
			properties.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, toString());
			return false;
		} else {
			return true;
		}
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		if(this.operator == Operator.NOT) {
			// For example, NOT over child x prints "NOT (x) ".
			result.append("NOT (").append(this.childExpressions.get(0)).append(") ");
			return result.toString();
		}
		
		// For example, children a and b under AND print " (a) AND (b) ".
		for(int i = 0; i < this.childExpressions.size(); i++) {
			if(i != 0) {
				result.append(this.operator);
			}
			result.append(" (");
			result.append(this.childExpressions.get(i));
			result.append(") ");
		}
		
		return result.toString();
	}
	
	public Object getOperator() {
		return operator;
	}
	
	/**
	 * Returns the internal list itself, so changes to it alter later evaluation.
	 */
	public List<Expression> getChildExpressions() {
		return childExpressions;
	}
	
}
