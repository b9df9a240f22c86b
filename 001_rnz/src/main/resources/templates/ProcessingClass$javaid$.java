package processingclasses;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/** $id$ - $name$
$description$ */
public final class  ProcessingClass$javaid$ extends ProcessingClass { 
	public final static String id = "$id$";
}
