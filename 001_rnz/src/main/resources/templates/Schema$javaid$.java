package payroll.schemas;
import payroll.rules.*;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/**
$description$
*/
public final class Schema$javaid$ extends payroll.schemas.Schema {

public final static String id = "$id$";

public static void doSchema() {
}
}
