/*
 * Converts expression trees to and from JSON. A leaf becomes an object with "operator",
 * "attribute" and an "operand"; a logical node becomes {"association": name, "rules": [...]}, and
 * both toJson and fromJson recurse into children. Both directions return null for a null input.
 * fromJson also returns null for an empty object or an empty rule list.
 */
package com.meldelix.sdk.mobileads.expression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionSerializer {
    public static JSONObject toJson(Expression root){
        if (root == null) {
            return null;
        }

        try {
            if (root instanceof LeafExpression) {
                LeafExpression leaf = (LeafExpression) root;

                JSONObject json = new JSONObject();
                json.put("operator", leaf.getOperator());
                json.put("attribute", leaf.getAttributeKey());

                // Only the first non-null operand form is written. A list operand becomes an array
                // of {"value": s} objects; fromJson passes that array on, and LeafExpression reads
                // each element through its "value".
                if (leaf.operandList != null) {
                    JSONArray operandArray = new JSONArray();
                    for (String s : leaf.operandList) {
                        JSONObject stringOperandObject = new JSONObject();
                        stringOperandObject.put("value", s);
                        operandArray.put(stringOperandObject);
                    }
                    json.put("operand", operandArray);
                } else if (leaf.operandString != null) {
                    JSONObject stringOperandObject = new JSONObject();
                    stringOperandObject.put("value", leaf.operandString);
                    json.put("operand", stringOperandObject);
                } else if (leaf.operandNumber != null) {
                    JSONObject numberOperandObject = new JSONObject();
                    numberOperandObject.put("value", leaf.operandNumber);
                    json.put("operand", numberOperandObject);
                }

                return json;
            } else if (root instanceof LogicalExpression) {
                LogicalExpression expression = (LogicalExpression) root;
                JSONObject json = new JSONObject();
                // The operator's enum name is written so fromJson can read it back with valueOf.
                json.put("association", expression.getOperator().toString());
                JSONArray rulesArray = new JSONArray();
                for (Expression e : expression.getChildExpressions()) {
                    rulesArray.put(toJson(e));
                }
                json.put("rules", rulesArray);

                return json;
            }
        } catch (JSONException e) {
        }

        // Reached for an expression that is neither a leaf nor a logical node, and after a
        // JSONException.
        return null;
    }

    public static Expression fromJson(JSONObject json){
        if (json == null || json.length() == 0) {
            return null;
        }

        try {

            // A missing "association" marks the object as a leaf.
            String association = json.optString("association", null);
            if (association == null) {
                String operator = json.getString("operator");

                // A "NOT " prefix on a leaf operator, for example "NOT IN", is stripped and the
                // leaf is wrapped in a NOT node. The stripping writes into the caller's JSON
                // object, so that object is changed after the call.
                if (operator.startsWith("NOT")) {
                    json.put("operator", operator.substring(3).trim());
                    return LogicalExpression.not(fromJson(json));
                }

                // Accepts both the nested {"value": x} operand written by toJson and a bare
                // operand value.
                JSONObject nestedObjectOperand = json.optJSONObject("operand");
                Object operand;
                if (nestedObjectOperand != null) {
                    operand = nestedObjectOperand.opt("value");
                } else {
                    operand = json.opt("operand");
                }

                return new LeafExpression(operator, json.getString("attribute"), operand);
            }

            JSONArray rulesArray = json.getJSONArray("rules");
            // An empty rule list yields no expression
            if(rulesArray.length() == 0) return null;

            LogicalExpression.Operator associationOperator;
            // An unknown association name makes valueOf throw IllegalArgumentException, which is
            // not caught here.
            associationOperator = LogicalExpression.Operator.valueOf(association);
            if (associationOperator == LogicalExpression.Operator.NOT) {
                // A NOT node uses only its first rule; any further rules are ignored.
                return LogicalExpression.not(fromJson(rulesArray.getJSONObject(0)));
            }

            Expression[] args = new Expression[rulesArray.length()];
            for (int i = 0; i < rulesArray.length(); i++) {
                // A child that itself resolves to null, such as an empty object or empty rules, is
                // kept as a null entry in args.
                Expression e = fromJson(rulesArray.getJSONObject(i));
                args[i] = e;
            }

            if (associationOperator == LogicalExpression.Operator.OR) {
                return LogicalExpression.or(args);
            }
            return LogicalExpression.and(args);
        } catch (JSONException e) {
            // Missing required keys such as "operator", "attribute" or "rules" end up here as an
            // IllegalArgumentException carrying the JSON that failed.
            throw new IllegalArgumentException("Got json that could not be parsed as an expression: " + json, e);
        }
    }
}
