package com.sap.rnz.jco;

import com.sap.mw.jco.JCO;

public class JcoUtils {

    private JcoUtils() {
    }

    /**
     * Checks the field 'TYPE' of a return structure, or of every row of a
     * return table; an empty value or 'S' counts as okay.
     * @param object Return structure or table <br>
     *
     * @return true or false <br>
     */
    public static boolean isRfcReturnCodeOkay(JCO.Record object) {
        try {
            if (object instanceof JCO.Structure) {
                if (object.getString("TYPE").equals("") || object.getString("TYPE").equals("S"))
                    return true;
            }
            else if (object instanceof JCO.Table) {
                JCO.Table itable = (JCO.Table) object;
                int count = itable.getNumRows();
                if (count == 0)
                    return true;
                else {
                    for (int i = 0; i < count; i++) {
                        itable.setRow(i);
                        if (object.getString("TYPE").equals("") || object.getString("TYPE").equals("S"))
                            continue;
                        else
                            return false;
                    }
                    return true;
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Gets the Return code from executed function parameters and decides whether
     * everything was executed OK
     */
    public static boolean isRfcReturnCodeOkay(JCO.Function function) {
        JCO.ParameterList exports = function.getExportParameterList();
        JCO.ParameterList tables = null;
        if (exports != null) {
            if (exports.hasField("RETURN")) {
                return JcoUtils.isRfcReturnCodeOkay(exports.getStructure("RETURN"));
            }
            if (exports.hasField("EV_RC")) {
                if (exports.getInt("EV_RC") == 0)
                    return true;
                else
                    return false;
            }
        }
        else {
            tables = function.getTableParameterList();
            if (tables != null) {
                if (tables.hasField("RETURN")) {
                    return JcoUtils.isRfcReturnCodeOkay(tables.getTable("RETURN"));
                }
                if (tables.hasField("EV_RC")) {
                    if (tables.getInt("EV_RC") == 0)
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }
}
