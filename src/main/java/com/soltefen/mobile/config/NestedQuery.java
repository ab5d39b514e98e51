/*
 * Combines child queries under one logical operator and evaluates them in order. It stops at the
 * first child that settles the result: a false child for and, a true child for or. The result of
 * the latest child is kept in lastResult and returned when the loop runs to the end.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;
import java.util.Locale;

public class NestedQuery implements Query {

    public QueryHelper.LogicalOperator operator;
    public Collection<Query> queries;
    public boolean lastResult = false;

    public static final Logger logger = LoggerFactory.getLogger(NestedQuery.class);

    public NestedQuery(QueryHelper.LogicalOperator operator,Collection<Query> queries){
        if(operator == null || queries == null){
            throw new NullPointerException("filterOperand and queryOperands can't be null");
        }

        this.operator = operator;
        this.queries = queries;

    }

    @Override
    public boolean matches(DeviceInfo device, Collection<String> exclude) {
        // With no children the loop is skipped, and lastResult from an earlier call is returned;
        // on a new instance that is false.
        for( Query q : queries) {

            lastResult = q.matches(device, exclude);
            logger.log('d' , "Executed query %s. result %b, number of operans=%d, filterOperand=%s", q , lastResult,  queries.size(), operator);
            switch (operator){
                case and:
                    if(!lastResult){
                        // lastResult can be only false
                        return false;
                    }
                    break;
                case or:
                    // lastResult can return true as result
                    if(lastResult){
                        return lastResult;
                    }
                    break;
                default:
                    // xor and any other operator fail here, but only after a first child has been
                    // evaluated.
                    throw new UnsupportedOperationException(String.format("Operation %s not supported", operator));
            }
        }
        logger.log('d' , "return %b", lastResult);
        // and - return true if we got here (last result is true)
        // or - return false if we got here (last result is false)
        return lastResult;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Nested query with %d operands", queries.size());
    }
}
