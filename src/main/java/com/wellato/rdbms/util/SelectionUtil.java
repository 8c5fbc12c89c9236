/*
 * Turns each select field of a criteria into a queue of its slash-separated path segments, so a
 * caller can walk a navigation path one step at a time from its head.
 */
package com.wellato.rdbms.util;

import com.wellato.adapter.criteria.Criteria;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * SelectionUtil will split the Select fields into navigation property(ex : Customer/Orders) and
 * return the result as Queue
 *
 *
 */
public final class SelectionUtil {


    private static final char NAV_PROPERTY_SEPARATOR_CHAR    = '/';

    public static final String SELECT_ALL = RDBMSConstants.SQL_ALL_COLUMNS;

    /**
     * Null or empty field lists give an empty list, and blank entries are dropped; for example,
     * "Customer/Orders" becomes the queue Customer, Orders.
     */
    public static List<Queue<String>> getNavPropertiesAsQueue(Criteria criteria) {
        List<String> selectedNavProps = criteria.getSelectFields();
        if (CollectionUtils.isNotEmpty(selectedNavProps)) {
            return selectedNavProps.stream()
                    .filter(StringUtils::isNotBlank)
                    .map(SelectionUtil::splitWithSlashAndQueueResults).collect(Collectors.toList());
        } else {
            // This list is fixed-size, so adding to it throws.
            return Arrays.asList();
        }
    }

    private static Queue<String> splitWithSlashAndQueueResults(String input) {
        // Adjacent separators count as one, and no empty tokens are made, so "/A//B/" gives A, B.
        return Arrays.stream(StringUtils.split(input, SelectionUtil.NAV_PROPERTY_SEPARATOR_CHAR)).collect(Collectors.toCollection(LinkedList::new));
    }

    private SelectionUtil() {
    }

}
