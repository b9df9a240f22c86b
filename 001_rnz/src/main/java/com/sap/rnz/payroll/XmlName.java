/*
 * Holds shared string constants that serve as XML names, grouped roughly into general attributes,
 * system context, capitalized object kinds, and lower-case parts of functions and operations.
 * Being interface fields they are implicitly public, static and final, and a class that implements
 * the interface can use them unqualified. Values are compared as exact strings, so their case
 * matters.
 */
package com.sap.rnz.payroll;

public interface XmlName {
  /**
   * Generic attribute names, including Id and IdRef for one node to point at another and the
   * literal values "true" and "false".
   */
  public static final String Id = "id";
  public static final String IdRef = "idref";
  public static final String Name = "name";
  public static final String Root = "root";
  public static final String True = "true";
  public static final String False = "false";
  public static final String Version = "version";
  public static final String Error = "error";
  public static final String Time = "time";
  public static final String Type = "type";
  public static final String Valid = "valid";
  public static final String Description = "description";

  /**
   * Context of the source system: system, client, country, language and program.
   */
  public static final String System = "system";
  public static final String Client = "client";
  public static final String Country = "country";
  public static final String Language = "language";
  public static final String Program = "program";
  public static final String MetaInfo = "metainfo";

  /**
   * Object kind names start with a capital letter, unlike most other values here.
   */
  public static final String Employee = "Employee";
  public static final String Period = "Period";
  public static final String Schema = "Schema";
  public static final String Rule = "Rule";
  public static final String TimeObject = "TimeObject";
  public static final String InfoType = "InfoType";
  public static final String EmployeeSubgroupGroup = "EmployeeSubgroupGroup";
  public static final String ProcessingClass = "ProcessingClass";
  public static final String EvaluationClass = "EvaluationClass";
  /**
   * The constant is plural but its value is the singular "Constant".
   */
  public static final String Constants = "Constant";
  public static final String SymbolicAccount = "SymbolicAccount";

  public static final String Function = "Function";
  public static final String Block = "block";
  public static final String Param = "param";
  /**
   * Suffixed parameter names are separate constants, so each suffix is matched as its own name.
   */
  public static final String Param_A = "param_a";
  public static final String Param_R = "param_r";
  public static final String Param_1 = "param_1";
  public static final String Param_2 = "param_2";
  public static final String Param_3 = "param_3";
  public static final String Param_4 = "param_4";
  public static final String Logging = "logging";
  public static final String Deactive = "deactive";
  public static final String ProgramType = "programtype";
  public static final String Comment = "comment";
  public static final String Group = "group";
  public static final String WageType = "WageType";
  public static final String TimeType = "TimeType";
  public static final String Operation = "Operation";
  public static final String Variant = "variant";
  public static final String Sign = "sign";
  public static final String Field = "field";
  public static final String Header = "header";
  /**
   * Built by joining two names with a dot, which gives "header.line".
   */
  public static final String HeaderLine = Header + "." + "line";
  public static final String Line = "line";
  public static final String Loop = "loop";

  /**
   * Names for the input, output and processing sections.
   */
  public static final String Input = "input";
  public static final String Output = "output";
  public static final String Processing = "processing";
}
