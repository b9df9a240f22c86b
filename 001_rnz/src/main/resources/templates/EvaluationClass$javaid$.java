package evaluationclasses;
/* Start Attribute Section - DO NOT DELETE
@name("$id$ - $name$")
End Attribute Section */
/** $id$ - $name$
$description$ */
public final class  EvaluationClass$javaid$ extends EvaluationClass { 
	public final static String id = "$id$";
}
