package com.fenrovan.util;

import java.util.Locale;

/**
 * Inflects Java names into the names used for SQL tables and columns and
 * for JSON keys (and back into accessor names).
 */
public class Inflector {

    /**
     * Converts a camelCase or class name to snake_case,
     * e.g. serviceCategoryId -> service_category_id, ServiceCategory -> service_category.
     */
    public static String underscore(String word) {
        String result = word.replaceAll("([A-Z\\d]+)([A-Z][a-z])", "$1_$2");
        result = result.replaceAll("([a-z\\d])([A-Z])", "$1_$2");
        result = result.replace('-', '_');
        return result.toLowerCase(Locale.US);
    }

    /**
     * Returns the plural of an underscored word, e.g. service_category -> service_categories,
     * report -> reports.
     */
    public static String pluralize(String word) {
        String lower = word.toLowerCase(Locale.US);
        if (lower.matches(".*[^aeiou]y$")) {
            return word.substring(0, word.length() - 1) + "ies";
        } else if (lower.matches(".*(s|x|z|ch|sh)$")) {
            return word + "es";
        }
        return word + "s";
    }

    /**
     * Converts a camelCase or underscored name to UpperCamelCase,
     * e.g. serviceId -> ServiceId, service_id -> ServiceId.
     */
    public static String camelize(String word) {
        StringBuilder result = new StringBuilder(word.length());
        for (String part : word.split("_")) {
            if (part.length() > 0) {
                result.append(Character.toUpperCase(part.charAt(0)));
                result.append(part.substring(1));
            }
        }
        return result.toString();
    }

}
