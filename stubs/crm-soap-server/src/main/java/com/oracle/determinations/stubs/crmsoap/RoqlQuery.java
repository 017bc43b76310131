/*
 * Stands in for the CRM's object query language, the subset the connector writes:
 *   SELECT path [AS alias], ... FROM Table [WHERE condition] [ORDER BY path [ASC|DESC], ...] [LIMIT n];
 * Conditions: AND, OR, parentheses, = != <> < > <= >=, LIKE 'pattern' (% and _ wildcards, \ escapes),
 * [IS] [NOT] NULL; values are 'text', numbers or @variables (IDs chained from earlier items of a batch).
 * A path names a field of the object ("Name.First"), optionally after the table name ("Contact.Name.First").
 * A path through a list (or a reverse link) of the object joins: one row per element, and one row with empty
 * values when the list is empty. Several statements may follow one another, separated by ';'.
 */
package com.oracle.determinations.stubs.crmsoap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class RoqlQuery
{
    /** A query the subset does not cover, or one naming something that does not exist. */
    public static class RoqlException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public RoqlException(String message)
        {
            super(message);
        }
    }

    /** The rows one statement returned. */
    public static final class Result
    {
        public final String table;
        public final List<String> columns = new ArrayList<>();
        public final List<List<String>> rows = new ArrayList<>();

        Result(String table)
        {
            this.table = table;
        }
    }

    private interface Condition
    {
        boolean test(Map<String, Map<String, Object>> row);
    }

    private static final class Select
    {
        String path;
        String column;
    }

    private static final class Order
    {
        String path;
        boolean descending;
    }

    private final CrmStore store;
    private final Map<String, String> variables;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    // the statement being parsed and run
    private String table;
    private String tableShortName;
    private final List<String> paths = new ArrayList<>();

    private RoqlQuery(CrmStore store, Map<String, String> variables, String text)
    {
        this.store = store;
        this.variables = variables;
        tokenize(text);
    }

    /**
     * Runs every statement of the text over the store.
     *
     * @param variables chained IDs by name (without '@'); a column aliased '@name' sets one from its first row
     */
    public static List<Result> run(CrmStore store, Map<String, String> variables, String text)
    {
        RoqlQuery query = new RoqlQuery(store, variables, text);
        List<Result> results = new ArrayList<>();
        while (query.pos < query.tokens.size())
        {
            if (query.peek(";"))
            {
                query.pos++;
                continue;
            }
            results.add(query.statement());
        }
        return results;
    }

    // ------------------------------------------------------------------ tokens

    private void tokenize(String text)
    {
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'')
            {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true)
                {
                    if (i >= text.length())
                    {
                        throw new RoqlException("Unterminated string in query");
                    }
                    char s = text.charAt(i++);
                    if (s == '\'')
                    {
                        if (i < text.length() && text.charAt(i) == '\'')
                        {
                            sb.append('\'');
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        sb.append(s);
                    }
                }
                tokens.add(sb.toString());
            }
            else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.')
            {
                int start = i++;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'))
                {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
            else if ((c == '!' || c == '<' || c == '>') && i + 1 < text.length() && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>')))
            {
                tokens.add(text.substring(i, i + 2));
                i += 2;
            }
            else if ("=<>(),;*".indexOf(c) >= 0)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else
            {
                throw new RoqlException("Unexpected character '" + c + "' in query");
            }
        }
    }

    private boolean peek(String keyword)
    {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword);
    }

    private boolean accept(String keyword)
    {
        if (peek(keyword))
        {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String keyword)
    {
        if (!accept(keyword))
        {
            throw new RoqlException("Expected " + keyword + " at " + (pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "end of query"));
        }
    }

    private String next()
    {
        if (pos >= tokens.size())
        {
            throw new RoqlException("Unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private String path()
    {
        String token = next();
        if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_')
        {
            throw new RoqlException("Expected a field name, found '" + token + "'");
        }
        return token;
    }

    // ------------------------------------------------------------------ statements

    private Result statement()
    {
        expect("SELECT");
        paths.clear();
        List<Select> selects = new ArrayList<>();
        do
        {
            Select select = new Select();
            select.path = path();
            select.column = select.path;
            if (accept("AS"))
            {
                String alias = next();
                select.column = alias.startsWith("'") ? alias.substring(1) : alias;
            }
            selects.add(select);
        }
        while (accept(","));
        expect("FROM");
        table = next();
        if (!store.hasTable(table))
        {
            throw new RoqlException("Unknown table: " + table);
        }
        tableShortName = table.substring(table.lastIndexOf('.') + 1);
        for (Select select : selects)
        {
            select.path = normalise(select.path);
            paths.add(select.path);
        }
        Condition where = accept("WHERE") ? or() : null;
        List<Order> orders = new ArrayList<>();
        if (accept("ORDER"))
        {
            expect("BY");
            do
            {
                Order order = new Order();
                order.path = normalise(path());
                paths.add(order.path);
                if (accept("DESC"))
                {
                    order.descending = true;
                }
                else
                {
                    accept("ASC");
                }
                orders.add(order);
            }
            while (accept(","));
        }
        int limit = 0;
        if (accept("LIMIT"))
        {
            limit = Integer.parseInt(next());
        }
        if (pos < tokens.size())
        {
            expect(";");
        }

        List<Map<String, Map<String, Object>>> rows = new ArrayList<>();
        List<String> chain = joinChain();
        for (Map<String, Object> root : store.objects(table))
        {
            Map<String, Map<String, Object>> row = new LinkedHashMap<>();
            row.put("", root);
            expand(chain, 0, row, rows);
        }
        List<Map<String, Map<String, Object>>> matching = new ArrayList<>();
        for (Map<String, Map<String, Object>> row : rows)
        {
            if (where == null || where.test(row))
            {
                matching.add(row);
            }
        }
        if (!orders.isEmpty())
        {
            matching.sort(comparator(orders));
        }
        Result result = new Result(table);
        for (Select select : selects)
        {
            result.columns.add(select.column.startsWith("@") ? select.column.substring(1) : select.column);
        }
        for (Map<String, Map<String, Object>> row : matching)
        {
            if (limit > 0 && result.rows.size() == limit)
            {
                break;
            }
            List<String> values = new ArrayList<>();
            for (Select select : selects)
            {
                values.add(resolve(row, select.path));
            }
            result.rows.add(values);
        }
        for (int i = 0; i < selects.size(); i++)
        {
            String column = selects.get(i).column;
            if (column.startsWith("@") && !result.rows.isEmpty())
            {
                variables.put(column.substring(1), result.rows.get(0).get(i));
            }
        }
        return result;
    }

    /** The path without the table name in front (when the object has no field of that name). */
    private String normalise(String path)
    {
        if (path.startsWith(tableShortName + ".") && !hasTopField(tableShortName))
        {
            return path.substring(tableShortName.length() + 1);
        }
        return path;
    }

    private boolean hasTopField(String name)
    {
        for (Map<String, Object> obj : store.objects(table))
        {
            if (obj.containsKey(name))
            {
                return true;
            }
        }
        return false;
    }

    private Comparator<Map<String, Map<String, Object>>> comparator(List<Order> orders)
    {
        return (a, b) ->
        {
            for (Order order : orders)
            {
                String va = resolve(a, order.path);
                String vb = resolve(b, order.path);
                int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : compare(va, vb);
                if (c != 0)
                {
                    return order.descending ? -c : c;
                }
            }
            return 0;
        };
    }

    // ------------------------------------------------------------------ conditions

    private Condition or()
    {
        Condition left = and();
        while (accept("OR"))
        {
            Condition a = left;
            Condition b = and();
            left = row -> a.test(row) || b.test(row);
        }
        return left;
    }

    private Condition and()
    {
        Condition left = primary();
        while (accept("AND"))
        {
            Condition a = left;
            Condition b = primary();
            left = row -> a.test(row) && b.test(row);
        }
        return left;
    }

    private Condition primary()
    {
        if (accept("("))
        {
            Condition inner = or();
            expect(")");
            return inner;
        }
        String path = normalise(path());
        paths.add(path);
        boolean is = accept("IS");
        boolean not = accept("NOT");
        if (accept("NULL"))
        {
            return row -> (resolve(row, path) == null) != not;
        }
        if (is)
        {
            throw new RoqlException("Expected NULL after IS");
        }
        if (accept("LIKE"))
        {
            String value = next();
            if (!value.startsWith("'"))
            {
                throw new RoqlException("LIKE needs a text pattern");
            }
            Pattern pattern = likePattern(value.substring(1));
            return row ->
            {
                String v = resolve(row, path);
                return v != null && pattern.matcher(v).matches() != not;
            };
        }
        if (not)
        {
            throw new RoqlException("Expected NULL or LIKE after NOT");
        }
        String op = next();
        String value = next();
        return row ->
        {
            String left = resolve(row, path);
            String right = value(row, value);
            if (left == null || right == null)
            {
                return false;
            }
            int c = compare(left, right);
            switch (op)
            {
                case "=":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                case ">=":
                    return c >= 0;
                default:
                    throw new RoqlException("Unknown operator " + op);
            }
        };
    }

    private String value(Map<String, Map<String, Object>> row, String token)
    {
        if (token.startsWith("'"))
        {
            return token.substring(1);
        }
        if (token.startsWith("@"))
        {
            String value = variables.get(token.substring(1));
            if (value == null)
            {
                throw new RoqlException("No chained ID named " + token);
            }
            return value;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
        {
            return token;
        }
        return resolve(row, normalise(token));
    }

    private static Pattern likePattern(String like)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++)
        {
            char c = like.charAt(i);
            if (c == '\\' && i + 1 < like.length())
            {
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            }
            else if (c == '%')
            {
                regex.append(".*");
            }
            else if (c == '_')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Numbers compare as numbers, other values as text. */
    private static int compare(String a, String b)
    {
        try
        {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
        catch (NumberFormatException ex)
        {
            return a.compareTo(b);
        }
    }

    // ------------------------------------------------------------------ joins and paths

    /** The list paths the statement's paths go through, shortest first; each must lie inside the one before. */
    private List<String> joinChain()
    {
        TreeSet<String> lists = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        TreeSet<String> known = new TreeSet<>(store.getLinkNames(table));
        for (Map<String, Object> obj : store.objects(table))
        {
            collectListPaths(obj, "", known);
        }
        for (String path : paths)
        {
            for (String list : known)
            {
                if (path.startsWith(list + "."))
                {
                    lists.add(list);
                }
            }
        }
        List<String> chain = new ArrayList<>(lists);
        for (int i = 1; i < chain.size(); i++)
        {
            if (!chain.get(i).startsWith(chain.get(i - 1) + "."))
            {
                throw new RoqlException("Cannot join both " + chain.get(i - 1) + " and " + chain.get(i));
            }
        }
        return chain;
    }

    @SuppressWarnings("unchecked")
    private static void collectListPaths(Map<String, Object> obj, String prefix, TreeSet<String> found)
    {
        for (Map.Entry<String, Object> entry : obj.entrySet())
        {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map)
            {
                collectListPaths((Map<String, Object>) entry.getValue(), path + ".", found);
            }
            else if (entry.getValue() instanceof List)
            {
                found.add(path);
                for (Map<String, Object> element : (List<Map<String, Object>>) entry.getValue())
                {
                    collectListPaths(element, path + ".", found);
                }
            }
        }
    }

    private void expand(List<String> chain, int index, Map<String, Map<String, Object>> row, List<Map<String, Map<String, Object>>> rows)
    {
        if (index == chain.size())
        {
            rows.add(new LinkedHashMap<>(row));
            return;
        }
        String list = chain.get(index);
        List<Map<String, Object>> elements = list(row, list);
        if (elements.isEmpty())
        {
            row.put(list, null);
            expand(chain, index + 1, row, rows);
        }
        for (Map<String, Object> element : elements)
        {
            row.put(list, element);
            expand(chain, index + 1, row, rows);
        }
        row.remove(list);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(Map<String, Map<String, Object>> row, String list)
    {
        String base = bound(row, list);
        Map<String, Object> obj = row.get(base);
        if (obj == null)
        {
            return new ArrayList<>();
        }
        if (base.isEmpty())
        {
            CrmStore.ReverseLink link = store.getLink(table, list);
            if (link != null)
            {
                return store.linkedObjects(link, obj);
            }
        }
        Object value = walk(obj, base.isEmpty() ? list : list.substring(base.length() + 1));
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    /** The longest prefix of the path bound in the row ("" for the root object). */
    private static String bound(Map<String, Map<String, Object>> row, String path)
    {
        String best = "";
        for (String prefix : row.keySet())
        {
            if (prefix.length() > best.length() && path.startsWith(prefix + "."))
            {
                best = prefix;
            }
        }
        return best;
    }

    @SuppressWarnings("unchecked")
    private String resolve(Map<String, Map<String, Object>> row, String path)
    {
        String base = bound(row, path);
        Map<String, Object> obj = row.get(base);
        if (obj == null)
        {
            return null;
        }
        Object value = walk(obj, base.isEmpty() ? path : path.substring(base.length() + 1));
        if (value instanceof Map)
        {
            return (String) ((Map<String, Object>) value).get(CrmStore.ID);
        }
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    private static Object walk(Map<String, Object> obj, String path)
    {
        Object current = obj;
        for (String segment : path.split("\\."))
        {
            if (current instanceof Map)
            {
                current = ((Map<String, Object>) current).get(segment);
            }
            else if (current instanceof String && segment.equals(CrmStore.ID))
            {
                // a reference to another object holds its ID
                return current;
            }
            else
            {
                return null;
            }
        }
        return current;
    }
}
