package timemanagement.rules;
import operations.OperationEnvironment;
import operations.Tables;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/**
$description$
*/
public final class Rule$javaid$ extends timemanagement.rules.Rule {

public final static String id = "$id$";

public static void doRule(wagetypes.EmployeeSubgroupGroup group, timetypes.TimeObject wtype) {
	String variant = null;
	switch(group.value) {
		default:
			if(wtype instanceof timetypes.TimeObject) {
			}
		break;
	}
}
}
