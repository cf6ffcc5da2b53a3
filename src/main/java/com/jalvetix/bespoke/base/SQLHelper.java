package com.jalvetix.bespoke.base;

public class SQLHelper {

    /**
     * Creates a SQL selection string given a user input keywords and an array
     * of fields to search
     * 
     * @param input The user's search term
     * @param fields The array of fields to search
     * @return a sql selection string
     */
    public static String createKeywordSelection(String input, String... fields) {

        // Each field becomes field LIKE "%term%" and the fields are joined with OR, so fields
        // name, city give name LIKE "%x%" OR city LIKE "%x%". Input must be non-null, and no
        // fields gives an empty string.
        StringBuilder query = new StringBuilder();
        // double quotes are doubled so the term stays inside the quoted literal
        final String search = input.trim().replace("\"", "\"\"");
        for (String field : fields) {
            if (query.length() > 0)
                query.append(" OR ");

            query.append(field).append(" LIKE \"%").append(search).append("%\"");
        }
        return query.toString();
    }
}
