package timemanagement.schemas;
import timemanagement.rules.*;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/**
$description$
*/
public final class Schema$javaid$ extends timemanagement.schemas.Schema {

public final static String id = "$id$";

public static void doSchema() {
}
}
