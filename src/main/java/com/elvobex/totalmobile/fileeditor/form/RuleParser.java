/*
 * Builds and runs condition trees that decide a rule for one report and one group row (roomID).
 * parse turns a formula into a chain: the text before the first && (or, when no && exists, the
 * first ||) becomes a LeafRule, and the rest is parsed again as the second branch. A LeafRule
 * splits OPERATOR:operand,operand and evaluates by reading values through fetchValue, which
 * handles FORM., GROUPTYPE., GROUP. and ROOMTYPE prefixes, and resolveValue, which handles
 * literals and $field references. Negation is applied through test, so callers should call test on
 * the root to honour a leading !!!!.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.IGroups;
import com.elvobex.model.TotalXML;
import com.elvobex.util.LangUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Parses rule formulas of the form OPERATOR:operand,operand joined by
 * && or || into a tree of rules. A leading !!!! marks the rule as negated.
 */
public class RuleParser {
    /**
     * Base node of the tree; the subclasses AndRule, OrRule and LeafRule provide evaluate.
     */
    public static class Rule {
        public boolean negated;

        public boolean evaluate(TotalXML xml, int roomID) {
            throw null;
        }

        /**
         * evaluate, turned over when the rule is negated.
         */
        public boolean test(TotalXML xml, int roomID) {
            // Acts as an exclusive or: with negated true, an evaluate of false gives true and an
            // evaluate of true gives false; with negated false, the result passes through.
            return negated != evaluate(xml, roomID);
        }
    }

    public static class AndRule extends Rule {
        public Rule first;
        public Rule second;

        @Override
        public boolean evaluate(TotalXML xml, int roomID) {
            // first is always a plain LeafRule built without negation, so evaluate equals test for
            // it. second is a parsed subtree and uses test so that its own !!!! applies.
            // Evaluation short-circuits, so the right side is not read when the left fails.
            return first.evaluate(xml, roomID) && second.test(xml, roomID);
        }
    }

    public static class LeafRule extends Rule {
        public String operator;
        public String[] operands;

        public LeafRule(String s) {
            // Only text with exactly one colon sets operator and operands. Other text leaves
            // operator null, and evaluate then returns false. Operands are split on commas and are
            // not trimmed here.
            String[] arr = s.split(":");
            if (arr.length == 2) {
                this.operator = arr[0].trim();
                this.operands = arr[1].split(",");
            }
        }

        private boolean matchesGroupType(TotalXML xml, int roomID, String filter, String value) {
            // The filter must be GROUPTYPE.<type>.<path>, exactly three dot-separated parts. The
            // method is true when any group of that type under this room's instance has a resolved
            // path value equal to the unquoted value, ignoring case.
            String[] criteria = filter.split("\\.");
            if (criteria.length != 3 || !filter.startsWith("GROUPTYPE")) {
                return false;
            }
            String instanceGuid = xml.getGroups().getRoomField(roomID, "INSTANCEGUID");
            List<String> flItems = xml.getGroups().getIdsByTypeAndParent(criteria[1], instanceGuid, IGroups.GroupIdType.GUID);
            for (String id : flItems) {
                String node = xml.getGroups().resolve(criteria[2], id);
                value = value.trim().replace("'", "");
                if (value.equalsIgnoreCase(node)) {
                    return true;
                }
            }

            return false;
        }

        private boolean matchesSibling(TotalXML xml, int roomID, String expression, String value) {
            // "SIBLING." is 8 characters, so SIBLING.COLOR reads GROUP.COLOR from the other
            // children of this room's parent that share its TYPEGUID. The room itself is skipped,
            // and one match is enough. A room with no parent has no siblings and gives false.
            if (expression.startsWith("SIBLING")) {
                String parent = xml.getGroups().getRoomField(roomID, "PARENT");
                if (LangUtils.isEmpty(parent)) {
                    return false;
                }
                value = resolveValue(xml, roomID, value);

                String subject = "GROUP." + expression.substring(8);
                String guid = xml.getGroups().getRoomField(roomID, "TYPEGUID");
                List<String> children = xml.getGroups().getIdsByTypeAndParent(guid, parent, IGroups.GroupIdType.NUM);
                for (String childId : children) {
                    int id = LangUtils.parseIntOrDefault(childId, 0);
                    if (id != roomID) {
                        String s = fetchValue(xml, id, subject);
                        if (LangUtils.stringsEqualIgnoreCase(s, value)) {
                            return true;
                        }
                    }
                }
                return false;
            } else if (expression.startsWith("SINGLESIBLING")) {
                String parent = xml.getGroups().getRoomField(roomID, "PARENT");
                if (LangUtils.isEmpty(parent)) {
                    // If we have no parent, we have no siblings.
                    return false;
                }

                value = resolveValue(xml, roomID, value);
                String subject = "GROUP." + expression.substring(14);
                String guid = xml.getGroups().getRoomField(roomID, "TYPEGUID");
                List<String> children = xml.getGroups().getIdsByTypeAndParent(guid, parent, IGroups.GroupIdType.NUM);
                int siblings = 0;
                for (String childId : children) {
                    int id = LangUtils.parseIntOrDefault(childId, 0);
                    String s = fetchValue(xml, id, subject);
                    if (LangUtils.stringsEqualIgnoreCase(s, value)) {
                        siblings++;
                    }
                }
                return siblings == 1;
            }

            // Plain comparison: an empty or missing field never matches, even against an empty
            // literal; otherwise the comparison is case-insensitive against the resolved value.
            String s1 = fetchValue(xml, roomID, expression);
            if (LangUtils.isEmpty(s1)) {
                return false;
            }
            return s1.equalsIgnoreCase(resolveValue(xml, roomID, value));
        }

        private boolean matchesAnyValue(TotalXML xml, int roomID, String expression, String value) {
            String s1 = fetchValue(xml, roomID, expression);
            if (LangUtils.isEmpty(s1)) {
                return false;
            }
            // Alternatives are separated by semicolons because commas already split the operands.
            // For example, 'A';'B' checks A and then B, each trimmed and unquoted.
            String[] arr = value.split(";");
            for (String s2 : arr) {
                s2 = s2.trim();
                s2 = s2.replace("'", "");
                if (LangUtils.stringsEqualIgnoreCase(s1, s2)) {
                    return true;
                }
            }
            return false;
        }

        private String resolveValue(TotalXML xml, int roomID, String value) {
            // A value starting with $ names a field whose value is used instead
            value = value.trim();
            if (value.startsWith("$")) {
                value = value.substring(1);
                value = fetchValue(xml, roomID, value);
            } else {
                // Literals lose every single quote, not only surrounding ones, so 'Yes' becomes
                // Yes. A $ reference may resolve to null when the field is missing.
                value = value.replace("'", "");
                value = value.trim();
            }

            return value;
        }

        private String fetchValue(TotalXML xml, int roomID, String field) {
            // The order of the checks matters: GROUPTYPE must be tested before GROUP because it
            // also starts with GROUP. Only the text after the first dot is used as the field name.
            // An unknown prefix yields "", which the EMPTY operator treats as empty.
            if (field.startsWith("FORM")) {
                int index = field.indexOf('.');
                field = field.substring(index + 1);
                return xml.getFieldValue(field);
            } else if (field.startsWith("GROUPTYPE")) {
                String instanceGuid = xml.getGroups().getRoomField(roomID, "INSTANCEGUID");
                int index = field.indexOf(".");
                field = field.substring(index + 1);

                // Means we do have groups of this type.
                if (xml.getGroups().getIdsByTypeAndParent(field, instanceGuid, IGroups.GroupIdType.GUID).size() > 0) {
                    // A fixed non-empty marker lets EMPTY and NOTEMPTY test whether groups of the
                    // type exist under this room's instance; null means none.
                    return "We Have Groups Of This Type";
                }
                return null;
            } else if (field.startsWith("GROUP")) {
                int index = field.indexOf(".");
                field = field.substring(index + 1);
                return xml.getGroups().getRoomFieldValue(roomID, field);
            } else if (field.startsWith("ROOMTYPE")) {
                return xml.getGroups().getRoomField(roomID, "TYPEGUID");
            }

            return "";
        }

        private boolean matchesContains(TotalXML xml, int index, String field, String value) {
            // "GROUPCHILDREN.GROUPTYPE.PARAMETER"
            if (field.startsWith("GROUPCHILDREN")) {
                // Everything after the first dot becomes the field read from each child of this
                // room's instance. The match is a case-insensitive substring test, so the value
                // "oak" matches "Red Oak". A null resolved value never matches.
                String instanceGUID = xml.getGroups().getRoomField(index, "INSTANCEGUID");
                List<String> children = xml.getGroups().listIds(instanceGUID, IGroups.GroupIdType.NUM);
                int fieldStart = field.indexOf(".");
                field = field.substring(fieldStart + 1);
                value = resolveValue(xml, index, value);
                if (value == null) {
                    return false;
                }
                value = value.toLowerCase();
                for (String s : children) {
                    int id = Integer.parseInt(s);
                    s = xml.getGroups().getRoomFieldValue(id, field);
                    if (!LangUtils.isEmpty(s)) {
                        s = s.toLowerCase();
                        if (s.contains(value)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            String s = fetchValue(xml, index, field);
            if (LangUtils.isEmpty(s)) {
                return false;
            }
            value = resolveValue(xml, index, value);
            if (value == null) {
                return false;
            }
            s = s.toLowerCase();
            value = value.toLowerCase();
            return s.contains(value);
        }

        /**
         * True only when exactly one group of the type exists under this room's instance and its
         * resolved path equals the unquoted value, ignoring case. Zero or several groups give
         * false, so NOTREPEATONLYEQUALS is true in those cases.
         */
        private boolean matchesRepeatOnly(TotalXML xml, int roomID, String filter, String value) {
            String[] criteria = filter.split("\\.");
            if (criteria.length != 3 || !filter.startsWith("GROUPTYPE")) {
                return false;
            }
            String instanceGuid = xml.getGroups().getRoomField(roomID, "INSTANCEGUID");
            List<String> flItems = xml.getGroups().getIdsByTypeAndParent(criteria[1], instanceGuid, IGroups.GroupIdType.GUID);
            if (flItems.size() != 1) {
                // No groups! -- OR -- Too many groups!
                return false;
            }

            // Items size is 1. If we have a match, return true.
            String node = xml.getGroups().resolve(criteria[2], flItems.get(0));
            value = value.trim().replace("'", "");
            return node.equalsIgnoreCase(value);
        }

        @Override
        public boolean evaluate(final TotalXML xml, final int roomID) {
            // Text that does not have the form operator:operands, and any unknown operator name at
            // the end, both evaluate to false rather than failing.
            if (LangUtils.isEmpty(operator) || operands == null || operands.length == 0) {
                return false;
            }

            if ("EQUALS".equals(operator)) {
                return matchesSibling(xml, roomID, operands[0], operands[1]);
            } else if ("EQUALSANY".equals(operator)) {
                return matchesAnyValue(xml, roomID, operands[0], operands[1]);
            } else if ("NOTEQUALS".equals(operator)) {
                // This is the plain negation of EQUALS, including its sibling forms, so a missing
                // field makes NOTEQUALS true.
                return !matchesSibling(xml, roomID, operands[0], operands[1]);
            } else if ("INCLUDES".equals(operator)) {
                return matchesContains(xml, roomID, operands[0], operands[1]);
            } else if ("NOTINCLUDES".equals(operator)) {
                return !matchesContains(xml, roomID, operands[0], operands[1]);
            } else if ("EMPTY".equals(operator)) {
                return LangUtils.isEmpty(fetchValue(xml, roomID, operands[0]));
            } else if ("NOTEMPTY".equals(operator)) {
                return !LangUtils.isEmpty(fetchValue(xml, roomID, operands[0]));
            } else if ("NOTGREATER".equals(operator)) {
                String first = fetchValue(xml, roomID, operands[0]);
                String second = resolveValue(xml, roomID, operands[1]);
                try {
                    // Numeric comparison first <= second, for example "5" and "7.5" gives true. A
                    // missing or non-numeric side makes the parse throw, which is caught, and the
                    // result is false.
                    return Double.parseDouble(first) <= Double.parseDouble(second);
                } catch (Throwable t) {
                    return false;
                }
            } else if ("HASCHILD".equals(operator)) {
                if (operands[0].startsWith("PROPERTY.")) {
                    String key = operands[0].substring("PROPERTY.".length());
                    String instanceGuid = xml.getGroups().getRoomField(roomID, "INSTANCEGUID");
                    String v2 = resolveValue(xml, roomID, operands[1]);
                    return xml.getGroups().hasChildWithField(instanceGuid, key, v2);
                } else {
                    return false;
                }
            } else if ("NOTHASCHILD".equals(operator)) {
                if (operands[0].startsWith("PROPERTY.")) {
                    String key = operands[0].substring("PROPERTY.".length());
                    String instanceGuid = xml.getGroups().getRoomField(roomID, "INSTANCEGUID");
                    String v2 = resolveValue(xml, roomID, operands[1]);
                    return !xml.getGroups().hasChildWithField(instanceGuid, key, v2);
                } else {
                    return false;
                }
            } else if ("ISVALIDYEAR".equals(operator)) {
                String s = fetchValue(xml, roomID, operands[0]);
                try {
                    Date now = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(now);

                    int i = Integer.parseInt(s);
                    // The valid range runs from 1601 to the current calendar year inclusive: 1600
                    // and next year fail, and non-numeric text fails through the catch.
                    if (i <= 1600) {
                        return false;
                    }
                    if (i > calendar.get(Calendar.YEAR)) {
                        return false;
                    }

                    // Looks good.
                    return true;
                } catch (Throwable t) {
                    // Fall through. Something went wrong
                    // parsing the string, so it's invalid
                }
                return false;
            } else if ("NOTREPEATONLYEQUALS".equals(operator)) {
                return !matchesRepeatOnly(xml, roomID, operands[0], operands[1]);
            } else if ("ANYREPEATEQUALS".equals(operator)) {
                return matchesGroupType(xml, roomID, operands[0], operands[1]);
            } else if ("REPEATONLYEQUALS".equals(operator)) {
                return matchesRepeatOnly(xml, roomID, operands[0], operands[1]);
            }

            return false;
        }
    }

    public static class OrRule extends Rule {
        public Rule first;
        public Rule second;

        @Override
        public boolean evaluate(TotalXML xml, int roomID) {
            return first.evaluate(xml, roomID) || second.test(xml, roomID);
        }
    }

    public static Rule parse(String formula) {
        if (LangUtils.isEmpty(formula)) {
            return null;
        }

        // The marker is stripped before splitting, so the negation belongs to the whole node built
        // from this text, which is either a leaf or an and/or chain.
        boolean negated = formula.startsWith("!!!!");
        if (negated) {
            formula = formula.substring("!!!!".length());
        }

        int andIndex = formula.indexOf("&&");
        int orIndex = formula.indexOf("||");

        boolean containsAnd = andIndex > -1;
        boolean containsOr = orIndex > -1;
        // When && appears anywhere, it takes priority: splitting happens at the first &&, and any
        // || before it stays inside the left leaf text.
        if (containsAnd) {
            containsOr = false;
        }

        // If still no && or || => it's a leaf
        if (!containsAnd && !containsOr) {
            LeafRule rule = new LeafRule(formula);
            rule.negated = negated;
            return rule;
        }

        Rule result;
        if (containsAnd) {
            AndRule rule = new AndRule();
            rule.negated = negated;
            rule.first = new LeafRule(formula.substring(0, andIndex).trim());
            // The remainder is not trimmed before the recursive parse, so a !!!! is recognised
            // only when it directly follows the operator. For example,
            // EMPTY:FORM.A&&!!!!EMPTY:FORM.B gives And(EMPTY A, negated EMPTY B).
            rule.second = parse(formula.substring(andIndex + 2)); // jump over && with +2
            result = rule;
        } else {
            OrRule rule = new OrRule();
            rule.negated = negated;
            rule.first = new LeafRule(formula.substring(0, orIndex).trim());
            rule.second = parse(formula.substring(orIndex + 2)); // jump over || with +2
            result = rule;
        }

        return result;
    }
}
