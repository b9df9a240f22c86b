package payroll.rules;
import operations.*;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/**
$description$
*/
public final class Rule$javaid$ extends payroll.rules.Rule {

public final static String id = "$id$";

public static void doRule(wagetypes.EmployeeSubgroupGroup group, wagetypes.WageType wtype) {
	String variant = null;
	switch(group.value) {
		default:
			if(wtype instanceof wagetypes.WageType) {
			}
		break;
	}
}
}
