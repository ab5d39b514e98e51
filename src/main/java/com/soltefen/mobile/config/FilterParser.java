/*
 * Builds a query tree from a nested filter map. The root "filter" map and any operand that carries
 * "logicalOperator" become a NestedQuery whose children are parsed recursively from its
 * "operands". Every other operand becomes a FieldFilter leaf with a field, a comparison operator,
 * a value or values, and a negation flag. Malformed leaves throw IllegalArgumentException.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FilterParser {

    public Query parseFilter(Map<String, Object> config) {
        Map<String, Object> filter = (Map<String, Object>) config.get("filter");
        // An unrecognised logical operator becomes null through enumOrNull and is passed on
        // unchecked.
        QueryHelper.LogicalOperator logicalOperator = androidx.appcompat.app.m.SdkHelpers.enumOrNull(QueryHelper.LogicalOperator.class, (String) filter.get("logicalOperator"));
        List<Object> operands = (List<Object>) filter.get("operands");
        return new NestedQuery(logicalOperator, parseOperands(operands));
    }

    /**
     * The recursion is as deep as the operand nesting.
     */
    public final Collection<Query> parseOperands(List<Object> operands) {
        Collection<Query> filters = new ArrayList<>();

        for (Object mapOperand : operands) {
            Map<String, Object> operand = (Map<String, Object>) mapOperand;
            if (operand.containsKey("logicalOperator")) {
                QueryHelper.LogicalOperator logicalOperator = androidx.appcompat.app.m.SdkHelpers.enumOrNull(QueryHelper.LogicalOperator.class, (String) operand.get("logicalOperator"));
                filters.add(new NestedQuery(logicalOperator, parseOperands((List<Object>) operand.get("operands"))));
            } else {
                QueryHelper.ComparisonOperator operation = null;
                String op = (String) operand.get("operation");
                boolean negated;
                if (TextUtils.isEmpty(op)) {
                    throw new IllegalArgumentException("Expecting operation value");
                } else if (op.startsWith("!")) {
                    negated = true;
                    String[] splittedFilterOperation = op.split("!");
                    operation = androidx.appcompat.app.m.SdkHelpers.enumOrNull(QueryHelper.ComparisonOperator.class, splittedFilterOperation[1]);
                } else {
                    negated = false;
                    operation = androidx.appcompat.app.m.SdkHelpers.enumOrNull(QueryHelper.ComparisonOperator.class, op);
                }
                if (operation == null) {
                    throw new IllegalArgumentException(String.format("invalid operation, filter operation %s not recognized", op));
                }
                String field = (String) operand.get("field");
                if (null == field) {
                    throw new IllegalArgumentException("Expecting filter value");

                }
                // When an operand has both "values" and "value", "values" wins.
                if (operand.containsKey("values")) {
                    filters.add(new FieldFilter<>(field, operation, operand.get("values"), negated));
                } else if (operand.containsKey("value")) {
                    filters.add(new FieldFilter<>(field, operation, operand.get("value"), negated));
                } else {
                    throw new IllegalArgumentException("expecting operand to have either value or values fields");
                }
            }
        }
        return filters;
    }
}
