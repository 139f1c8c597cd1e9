/*
 * Represents one comparison in an expression tree: an operator, a context key and an operand. The
 * constructor chooses the operand's form from the operator. The ordering and == operators get a
 * number, the set operators get a list, and all others get a lowercase string. evaluate reads the
 * context value in the matching form before comparing. Any rejected input leaves every operand
 * null, which makes evaluate return false for every context.
 */
package com.meldelix.sdk.mobileads.expression;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LeafExpression is immutable class representing a single graph leaf of infix expression tree
 */
public class LeafExpression implements Expression {

    /** Field validation patterns */
    private static final Pattern ATTRIBUTE_VALIDATION_PATTERN = Pattern.compile("\\w\\S*");

    /** Regex patterns */
    private final static Pattern LITERAL_STAR_PATTERN = Pattern.compile("*", Pattern.LITERAL);
    /**
     * Together with the star pattern above, finds the wildcard characters in an operand after
     * prepareRegex has quoted it.
     */
    private final static Pattern LITERAL_QUESTION_PATTERN = Pattern.compile("?", Pattern.LITERAL);
    /**
     * Double quotes are stripped from every string value before comparison.
     */
    private final static Pattern QUOTES_PATTERN = Pattern.compile("\"");

    /** Class fields */
    private final String operator;
    private final String attributeKey;
    /**
     * The constructor sets at most one of these three operand fields.
     */
    String operandString = null; // to make it accessible to serializer
    Number operandNumber = null; // to make it accessible to serializer
    List<String> operandList = null; // to make it accessible to serializer

    /**
     * The operand is normalized to a number, a list or a string depending on the operator.
     * Invalid input leaves all operands null.
     *
     * @param operator         comparison operator
     * @param operandAttribute context key of the value to compare
     * @param operandValue     value to compare against
     */
    public LeafExpression(String operator, String operandAttribute, Object operandValue) {
        this.operator = operator;
        this.attributeKey = operandAttribute;

        // The fields are assigned before validation, so getOperator, getAttributeKey and toString
        // still show the raw input even when no operand is set.
        if (operator == null || operator.trim().isEmpty() || operandAttribute == null) {
            return;
        }

        String trimmedOperator = operator.trim();
        operandAttribute = operandAttribute.trim();

        if (operandAttribute.isEmpty()) {
            return;
        }

        if (operandValue == null) {
            return;
        }

        Matcher m;
        // The attribute must start with a word character and contain no whitespace; for example,
        // "device.os" passes, while ".os" and "app id" fail.
        m = ATTRIBUTE_VALIDATION_PATTERN.matcher(operandAttribute);
        if (!m.matches()) {
            return;
        }

        // For example, ">=" with "10" gives 10.0, "IN" with "A,B" gives [a, b], and "=" with
        // "\"Yes\"" gives "yes".
        if (trimmedOperator.equals(">=") || trimmedOperator.equals("<=") || trimmedOperator.equals("<") || trimmedOperator.equals(">") || trimmedOperator.equals("==")) {
            this.operandNumber = normalizeToNumber(operandValue);
        } else if (trimmedOperator.equals("CONTAIN_ANY") || trimmedOperator.equals("CONTAIN_ALL")
                || trimmedOperator.equals("LIKE_ANY") || trimmedOperator.equals("IN")) {
            this.operandList = normalizeToList(operandValue);
        } else {
            this.operandString = normalizeToString(operandValue);
        }
    }

    /**
     * Every number comes back as a Double, so 5 and 5.0 compare equal. Strings are parsed after
     * normalization, and anything unparsable gives null.
     */
    private Number normalizeToNumber(Object o){
        if (o instanceof Number) {
            return ((Number)o).doubleValue();
        } else if (o instanceof JSONObject) {
            return normalizeToNumber(((JSONObject) o).opt("value"));
        }
        else if (o instanceof String){
            try {
                return Double.valueOf(normalizeToString(o));
            } catch (NumberFormatException e){
                return null;
            }
        }
        return null;
    }

    private String normalizeToString(Object o){
        String value = null;
        if (o instanceof Number) {
            value = String.valueOf(o);
        } else if (o instanceof String) {
            // Strings lose all double quotes, are lowercased with the US locale and are trimmed,
            // so "\" US \"" becomes "us". Context values go through the same path, which makes
            // string comparisons case-insensitive.
            value = QUOTES_PATTERN.matcher((String) o).replaceAll("").toLowerCase(Locale.US).trim();
        } else if (o instanceof JSONObject) {
            value = normalizeToString(((JSONObject) o).opt("value"));
        }

        // An empty result, for example from "\"\"" or a null input, becomes null, so callers only
        // need to check for null.
        if (!TextUtils.isEmpty(value)) return value;
        else return null;
    }

    /**
     * Normalizes different objects to a list of strings
     * @param o Object to normalize, could be JSONArray, JSONObject, List, String, Number, can be null; null or empty result gives null
     */
    private List<String> normalizeToList(Object o) {
        if (o == null) {
            return null;
        }

        List<String> result = null;

        // Null elements and elements that normalize to empty are dropped.
        if (o instanceof JSONArray) {
            JSONArray ar = (JSONArray) o;
            result = new ArrayList<String>(ar.length());
            for (int j = 0; j < ar.length(); j++) {
                String s = normalizeToString(ar.opt(j));
                if (s != null) {
                    result.add(s);
                }
            }
        } else if (o instanceof String) {
            String s = normalizeToString(o);
            if (s != null) {
                // A comma-separated string is split and each part is normalized again; for
                // example, "A, b,,c" gives [a, b, c], and the empty part between the two commas is
                // dropped.
                if (s.indexOf(',') >= 0) {
                    String[] ss = s.split(",");
                    result = new ArrayList<String>(ss.length);
                    for (String part : ss) {
                        String normalizedPart = normalizeToString(part);
                        if (normalizedPart != null) {
                            result.add(normalizedPart);
                        }
                    }
                } else if (s == null) {
                    result = null;
                } else {
                    result = Collections.singletonList(s);
                }
            }
        } else if (o instanceof JSONObject) {
            result = normalizeToList(((JSONObject) o).opt("value"));
        } else if (o instanceof List) {
            List ar = (List) o;
            result= new ArrayList<String>(ar.size());
            for (int j = 0; j < ar.size(); j++) {
                String s = normalizeToString(ar.get(j));
                if (s != null) {
                    result.add(s);
                }
            }
        } else {
            String s = normalizeToString(o);
            if (s == null) {
                return null;
            } else {
                result = Collections.singletonList(s);
            }
        }

        // An empty list collapses to null, so an all-empty input behaves like a missing operand or
        // context value.
        return result == null || result.isEmpty() ? null : result;
    }

    /**
     * Context values go through the same normalization as operands, so both sides compare in the
     * same form.
     */
    private String getStringFromContext(final Map<String, Object> context, final String key){
        return normalizeToString(context.get(key));
    }

    private List<String> getListFromContext(final Map<String, Object> context, final String key){
        return normalizeToList(context.get(key));
    }

    private Number getNumberFromContext(final Map<String, Object> context, final String key){
        return normalizeToNumber(context.get(key));
    }

    /**
     * Turns a wildcard pattern into a regex. The whole text is quoted first; then each * or ?
     * closes the quote, inserts .* or ., and reopens it. For "ab*", the quoted "\Qab*\E" becomes
     * "\Qab\E.*\Q\E", which matches any value starting with "ab".
     */
    private String prepareRegex(final String portalRegexp){
        String out = portalRegexp;

        out = Pattern.quote(out);
        out = LITERAL_STAR_PATTERN.matcher(out).replaceAll(Matcher.quoteReplacement("\\E.*\\Q"));
        out = LITERAL_QUESTION_PATTERN.matcher(out).replaceAll(Matcher.quoteReplacement("\\E.\\Q"));

        return out;
    }

    @Override
    public boolean evaluate(Map<String, Object> context) {
        // no usable operand
        if (operandList == null && operandNumber == null && operandString == null) {
            return false;
        }

        // A null context matches nothing.
        if (context == null) {
            return false;
        }

        // Each branch fetches the context value in the operand's form. A missing or unconvertible
        // value makes the comparison false rather than throwing.
        if (operator.equals("==")) {

            Number eosValue = getNumberFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            // Compared as doubles, so a context value of "3" equals an operand of 3.
            return eosValue.doubleValue() == operandNumber.doubleValue();

        } else if (operator.equals("=")) {

            String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            return eosValue.equals(operandString);

        } else if (operator.equals("<>")) {

            String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            // A missing context value already returned false above, so "<>" only matches when the
            // attribute is present and different.
            return !eosValue.equals(operandString);

        } else if (operator.equals(">=")) {

            Number eosValue = getNumberFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }
            return eosValue.doubleValue() >= operandNumber.doubleValue();

        } else if (operator.equals("<=")) {

            Number eosValue = getNumberFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }
            return eosValue.doubleValue() <= operandNumber.doubleValue();

        } else if (operator.equals(">")) {

            Number eosValue = getNumberFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }
            return eosValue.doubleValue() > operandNumber.doubleValue();

        } else if (operator.equals("<")) {

            Number eosValue = getNumberFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            return eosValue.doubleValue() < operandNumber.doubleValue();

        } else if (operator.equals("LIKE")) {

            String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            final String pattern = this.prepareRegex(operandString);
            // Pattern.matches needs the whole value to match, so "ab" without a star matches only
            // the value "ab".
            return Pattern.matches(pattern, eosValue);

        } else if (operator.equals("LIKE_ANY")) {

            final String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            // Returns true as soon as any one pattern matches the whole value.
            for (String operand : operandList) {
                final String pattern = this.prepareRegex(operand);
                if (Pattern.matches(pattern, eosValue)) {
                    return true;
                }
            }

            return false;

        } else if (operator.equals("IN")) {

            final String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            // Compares the single context value against each listed operand for exact equality
            // after normalization.
            for (String operand : operandList) {
                if (eosValue.equals(operand)) {
                    return true;
                }
            }

            return false;

        } else if (operator.equals("CONTAIN")) {

            final String eosValue = getStringFromContext(context, attributeKey);
            if (eosValue == null) {
                return false;
            }

            // A substring test on the lowercased value; for example, the value "Premium_user"
            // contains "premium".
            return eosValue.contains(operandString);

        } else if (operator.equals("CONTAIN_ANY")) {

            // The context value is itself read as a list, such as a string "a,b" or a JSONArray.
            // It matches if it shares at least one element with the operand list.
            List<String> eosValueList = getListFromContext(context, attributeKey);
           if (eosValueList == null) {
               return false;
            }

            for (String operand : operandList) {
                if (eosValueList.contains(operand)) {
                    return true;
                }
            }

            return false;

        } else if (operator.equals("CONTAIN_ALL")) {

            List<String> eosValueList = getListFromContext(context, attributeKey);
            if (eosValueList == null) {
                return false;
            }

            // Matches only when every operand element appears in the context list; order and
            // repeats do not matter.
            return eosValueList.containsAll(operandList);

        } else if (operator.equals("AT_LEAST_OF_VERSION")) {

        }

        // Operators not handled above evaluate to false.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders as "attribute operator operand", for example "device.os = android". When no
        // operand is set, the operand prints as null.
        sb.append(attributeKey).append(" ").append(operator).append(" ");
        if (operandNumber != null) {
            sb.append(operandNumber);
        } else if (operandList != null) {
            sb.append(operandList);
        } else {
            sb.append(operandString);
        }
        return sb.toString();
    }

    public Object getOperator(){
        return operator;
    }

    public Object getAttributeKey(){
        return attributeKey;
    }

}
