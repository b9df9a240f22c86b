/*
 * Builds a per-country registry of payroll wage types from rows returned by the country's R3
 * functions, then writes that registry out as XML or as generated Java source files. initFromR3
 * registers each wage type in the name-sorted map m_wage_types through addWageTypeData. It then
 * hangs date-keyed Configuration objects on each entry, holding processing and evaluation class
 * values, cumulation references, valuation bases and averages, and adds groups, sources, infotype
 * links, FI postings and characteristics. Wage types that are only referenced are added inactive
 * through addDepricatedWageType, and a later active row can upgrade them. toXmlFile and
 * toJavaFiles walk the same map; toJavaFiles writes the shared base class first and then one file
 * per wage type.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.PeriodUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class WageTypes {

	/**
	 * Country that supplies the R3 reads, output writers and help text; the inner WageType.toJava
	 * also reaches it through WageTypes.this for DDIC field names. The no-argument constructor
	 * leaves it null, and addWageTypeData then skips group tagging.
	 */
	protected Country m_country = null;

	/**
	 * Passed unchanged to getWageTypes in initFromR3; it starts as false and nothing in this class
	 * sets it.
	 */
	protected boolean m_new_averages = false;

	/**
	 * Data for one activation period of one wage type, created through WageType.getConfig. Each
	 * collection is created lazily on first add and stays null until then. That is why every
	 * reader checks for both null and empty before writing anything.
	 */
	protected static final class Configuration extends DateBasedConfiguration {
		protected Configuration(String start_date, String end_date) {
			super(start_date, end_date);
		}

		/**
		 * Maps a reference name such as KUMUL01 to the referenced wage type; the TreeMap keeps
		 * output sorted by reference name.
		 */
		private Map<String, WageType> m_references = null;

		/**
		 * Maps a two-digit processing class number to its one-character value for this period.
		 */
		private Map<String, String> m_processing_classes = null;

		/**
		 * Maps a two-digit evaluation class number to its two-character value for this period.
		 */
		private Map<String, String> m_evaluation_classes = null;

		/**
		 * Kept in insertion order, which is the GVALA, PZALA, FZALA order used by initFromR3.
		 */
		private List<ValuationBases> m_valuation_bases = null;

		/**
		 * Keyed by the base wage type name; each string has the form "TYPE = percent" and is later
		 * pasted verbatim into a double constant declaration.
		 */
		private Map<String, List<String>> m_averages = null;

		/**
		 * A second value for the same class number replaces the first.
		 */
		protected void addProcessingClassValue(String name, String value) {
			if (m_processing_classes == null) {
				m_processing_classes = new TreeMap<String, String>();
			}
			m_processing_classes.put(name, value);
		}

		protected void addEvaluationClassValue(String name, String value) {
			if (m_evaluation_classes == null) {
				m_evaluation_classes = new TreeMap<String, String>();
			}
			m_evaluation_classes.put(name, value);
		}

		/**
		 * Keyed by reference name, so adding the same reference twice keeps only the last wage
		 * type.
		 */
		protected void addWageType(WageType wt, String reference) {
			if (m_references == null) {
				m_references = new TreeMap<String, WageType>();
			}
			m_references.put(reference, wt);
		}

		/**
		 * Returns the new entry so the caller can chain extractWageType on it and register the
		 * wage type that the valuation code points to.
		 */
		protected ValuationBases addValuationWageType(WageType wt, String name, String valuation, String percent) {
			if (m_valuation_bases == null) {
				m_valuation_bases = new Vector<ValuationBases>();
			}
			ValuationBases vb = new ValuationBases(wt, name, valuation, percent);
			m_valuation_bases.add(vb);
			return vb;
		}

		/**
		 * Add information about average
		 * 
		 * @param wt
		 *            - the basis wage type
		 * @param type
		 *            - the type of average: RATE, NUMBER or AMOUNT
		 * @param percent
		 *            - the percent of the basis wage type
		 */
		public void addAverages(WageType wt, String type, String percent) {
			// Entries accumulate per base wage type and are not de-duplicated. For example,
			// addAverages(wt "1000", "RATE", " 50.00 ") appends "RATE = 50.00" under key "1000".
			// The percent argument must not be null because it is trimmed.
			if (m_averages == null) {
				m_averages = new TreeMap<String, List<String>>();
			}
			List<String> items = m_averages.get(wt.m_name);
			if (items == null) {
				items = new Vector<String>();
				m_averages.put(wt.m_name, items);
			}
			items.add(type + " = " + percent.trim());
		}
	};

	/**
	 * One FI posting line of a wage type. It implements IPeriod so PeriodUtils can compare its
	 * validity period with others, and it keeps the dates both as raw strings and as parsed Date
	 * objects.
	 */
	protected static final class FIPosting implements IPeriod {
		private String m_account;

		private char m_sign;

		private String m_begda;

		private String m_endda;

		private Date startDate = null;

		private Date endDate = null;

		private String m_seqnumber;

		private String m_ignoreC1split;

		private String m_specialProc;

		private String m_expenditure;

		protected FIPosting(String account, char sign, String seqnumber, String begda, String endda, String ignoreC1splits, String specProc, String expenditure) {
			m_account = account;
			m_sign = sign;
			m_seqnumber = seqnumber;
			m_begda = begda;
			m_endda = endda;
			// If the start date fails to parse, the end date is not tried and both Date fields
			// stay null; if only the end date fails, the start date is kept. In either case a
			// warning is logged and construction still succeeds.
			try {
				startDate = Util.convertStadardStringToDate(m_begda);
				endDate = Util.convertStadardStringToDate(m_endda);
			} catch (ParseException pe) {
				Logger.getDefault().warning("Cannot parse dates for FI Posting " + account, pe);
			}
			m_ignoreC1split = ignoreC1splits;
			m_specialProc = specProc;
			m_expenditure = expenditure;
		}

		@Override
		public Date getEndDate() {
			return endDate;
		}

		@Override
		public Date getStartDate() {
			return startDate;
		}

		/**
		 * Both setters update the Date and its string form together, so the two representations
		 * stay consistent when a period is adjusted.
		 */
		@Override
		public void setEndDate(Date d) {
			endDate = d;
			m_endda = Util.convertDateToStandardString(d);
		}

		@Override
		public void setStartDate(Date d) {
			startDate = d;
			m_begda = Util.convertDateToStandardString(d);
		}
	}

	/**
	 * Inner (non-static) class so toJava can reach the outer m_country; holds the configurations,
	 * FI postings and characteristic collected for one wage type name.
	 */
	protected class WageType extends BaseDataElement {

		protected WageType(String name, String comment, boolean is_active) {
			super(name, comment, is_active);
		}

		protected void init(String name, String comment, boolean is_active) {
			if (name == null) {
				throw new RuntimeException("Wage type name must be specified");
			}
			m_name = name;
			m_comment = comment;
			m_is_active = is_active;

			if (!Util.isEmptyString(comment)) {
				m_attributes.changeAttribute("name", name + " - " + comment);
			} else {
				m_attributes.changeAttribute("name", name);
			}

			if (m_is_active) {
				m_attributes.removeAttribute("@deprecated");
			}

		}

		@Override
		protected String getDeprecationReason() {
			// Inactive wage types whose name is not exactly four characters long get an extra
			// deprecation reason appended to the inherited one.
			if (!m_is_active && m_name.length() != 4) {
				return (super.getDeprecationReason() + (";Incorrect name length"));
			} else {
				return super.getDeprecationReason();
			}
		}

		protected Map<String, Configuration> m_configs = null;

		/**
		 * Looks up an existing configuration by end date. If none is found, it creates one and
		 * stores it under config.getKey(), so repeated rows for the same period share one
		 * Configuration.
		 */
		protected Configuration getConfig(String startDate, String endDate) {
			if (m_configs == null) {
				m_configs = new HashMap<String, Configuration>();
			}
			Configuration config = m_configs.get(endDate);
			if (config == null) {
				config = new Configuration(startDate, endDate);
				m_configs.put(config.getKey(), config);
			}
			return config;
		}

		/**
		 * Pairs one unique period with the postings that intersect it, keyed and ordered by
		 * numeric sequence number.
		 */
		class FIPostingFactor {
			IPeriod factor;

			Map<Integer, FIPosting> postings;

			public FIPostingFactor(IPeriod factor, Map<Integer, FIPosting> postings) {
				this.factor = factor;
				this.postings = postings;
			}
		}

		/**
		 * Raw postings in the order addFIPosting received them; null until the first posting is
		 * added.
		 */
		protected List<FIPosting> m_postings = null;

		/**
		 * Cached result of factorizeFIPostings, computed on the first successful call.
		 */
		protected List<FIPostingFactor> m_fact_postings = null;

		protected void addFIPosting(FIPosting fi) {
			if (m_postings == null) {
				m_postings = new LinkedList<FIPosting>();
			}
			m_postings.add(fi);
		}

		/**
		 * Provides factorization of fi posting which means - define unique
		 * periods
		 * 
		 * @return factor is null if there is no FI postings for the wagetype
		 */
		protected List<FIPostingFactor> factorizeFIPostings() {
			// The result is cached only when unique periods exist; when getUniquePeriods returns
			// null, nothing is cached and every call recomputes. For each unique period, every
			// posting that intersects it is collected by parsed sequence number. A non-numeric
			// sequence number makes parseInt throw, and two postings with the same number in one
			// period keep only the later one. For example, a period overlapping postings "001" and
			// "002" yields {1, 2}.
			if (m_fact_postings == null) {
				Set<IPeriod> factors = PeriodUtils.getUniquePeriods(m_postings);
				if (factors == null) {
					return null;
				}
				m_fact_postings = new LinkedList<FIPostingFactor>();
				for (IPeriod p : factors) {
					Map<Integer, FIPosting> m_posting_links = new TreeMap<Integer, FIPosting>();
					for (FIPosting fp : m_postings) {
						if (PeriodUtils.isIntersect(p, fp)) {
							m_posting_links.put(Integer.parseInt(fp.m_seqnumber), fp);
						}
					}
					// Periods that no posting intersects are dropped, so every stored factor has
					// at least one posting.
					if (m_posting_links.size() > 0) m_fact_postings.add(new FIPostingFactor(p, m_posting_links));
				}
			}
			return m_fact_postings;
		}

		protected WageTypeCharacteristic m_characteristic = null;

		/**
		 * Only one characteristic is held; a later call replaces the earlier one.
		 */
		protected void addWageTypeCharacteristic(WageTypeCharacteristic c) {
			m_characteristic = c;
		}

		/**
		 * Short generated class name: the wage type class prefix plus the normalized wage type
		 * name; also used as the file name in toJavaFiles.
		 */
		protected String getNormilizedJavaName() {
			return NameProvider.WAGETYPE.getClassName() + Util.normalizeJavaName(m_name);
		}

		/**
		 * Fully qualified variant, used when another generated class refers to this wage type.
		 */
		protected String getNormilizedFullJavaName() {
			return NameProvider.WAGETYPE.getFullClassName() + Util.normalizeJavaName(m_name);
		}

		@Override
		protected void toXml(PrintWriter out, Country country) {
			out.print("<wagetype id=\"" + XmlGenerator.getWageTypeId(country.getCountryName(), m_name));
			out.print("\" country=\"" + country.getCountryName());
			out.println("\" value=\"" + m_name + "\">");
			super.toXml(out, country);
			if ((m_configs == null) || (m_configs.isEmpty())) {
				out.println("</wagetype>");
				return;
			}
			for (Iterator cit = m_configs.values().iterator(); cit.hasNext();) {
				Configuration config = (Configuration) cit.next();
				out.println("<activation start=\"" + config.getStartDate() + "\" end=\"" + config.getEndDate() + "\">");
				if (config.m_references != null && !config.m_references.isEmpty()) {
					out.println("<group name=\"references\">");
					for (Iterator it = config.m_references.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						WageType wt = (WageType) entry.getValue();
						out.print("<item type=\"wagetype\" language=\"");
						out.print(country.getLanguage() + "\" idref=\"");
						out.print(XmlGenerator.getWageTypeId(country.getCountryName(), wt.m_name));
						out.println("\" name=\"" + entry.getKey() + "\"/>");
					}
					out.println("</group>");
				}

				if (config.m_processing_classes != null && !config.m_processing_classes.isEmpty()) {
					out.println("<group name=\"processingclassvalues\">");
					for (Iterator it = config.m_processing_classes.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						String name = (String) entry.getKey();
						String value = (String) entry.getValue();
						out.print("<item type=\"processingclassvalue\" language=\"");
						out.print(country.getLanguage() + "\" idref=\"");
						out.print(XmlGenerator.getProcessingClassValueId(country.getCountryName(), name, value));
						out.print("\" name=\"" + name);
						out.println("\" value=\"" + value + "\"/>");
					}
					out.println("</group>");
				}

				if (config.m_evaluation_classes != null && !config.m_evaluation_classes.isEmpty()) {
					out.println("<group name=\"evaluationclassvalues\">");
					for (Iterator it = config.m_evaluation_classes.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						String name = (String) entry.getKey();
						String value = (String) entry.getValue();
						out.print("<item type=\"evaluationclassvalue\" language=\"");
						out.print(country.getLanguage() + "\" idref=\"");
						out.print(XmlGenerator.getEvaluationClassValueId(country.getCountryName(), name, value));
						out.print("\" name=\"" + name);
						out.println("\" value=\"" + value + "\"/>");
					}
					out.println("</group>");
				}
				out.println("</activation>");
			}
			out.println("</wagetype>");
		}

		/**
		 * Emits the whole source of one generated wage type class. The output consists of the
		 * package line, header attributes and help text, an id constant and three constructors.
		 * After them come nested FIPosting_<end date> classes, one nested class per configuration
		 * with its references, valuation bases, averages and class values, and one
		 * Characteristic_<end date> class per characteristic config.
		 */
		protected void toJava(PrintWriter out, String packageName, Country country) {
			out.println("package " + packageName + ";");
			if (m_attributes != null) {
				m_attributes.toJavaHeaderStream(out);
			}
			String help = country.getHelpCache().provideHelp(NameProvider.WAGETYPE.getHrCode(), m_name);
			super.toJava(out, "", help);
			out.print("public final class " + NameProvider.WAGETYPE.getClassName() + Util.normalizeJavaName(m_name));
			out.println(" extends " + NameProvider.WAGETYPE.getClassName() + " { ");
			out.print("\tpublic final static String id = \"");
			out.print(m_name);
			out.println("\";");

			out.println();
			out.println("\tpublic " + getNormilizedJavaName() + "() {super();}");
			if (TimeTypes.ACTIVE) out.println("\tpublic " + getNormilizedJavaName() + "(" + NameProvider.TIMETYPE.getFullClassName() + " timetype) {super(timetype);}");
			out.println("\tpublic " + getNormilizedJavaName() + "(" + NameProvider.WAGETYPE.getClassName() + " wagetype) {super(wagetype);}");

			// A PayrollToolsException raised while writing postings is logged, and writing
			// continues with the configurations, so the FI section may stop part-way.
			try {
				List<FIPostingFactor> factors = factorizeFIPostings();
				if (factors != null && !factors.isEmpty()) {
					out.println();
					for (FIPostingFactor f : factors) {
						out.println("	public static final class FIPosting_" + Util.convertDateToStandardString(f.factor.getEndDate()) + " extends FIPosting  {");
						out.println("		public static final String START_DATE = \"" + Util.convertDateToStandardString(f.factor.getStartDate()) + "\";");
						out.println("		public static final String END_DATE = \"" + Util.convertDateToStandardString(f.factor.getEndDate()) + "\";");
						// Posting classes are numbered by position within the factor, not by
						// sequence number, and padded to two digits. For example, i = 1 gives
						// Posting01 and i = 12 gives Posting12.
						int i = 1;
						for (Integer fpseqn : f.postings.keySet()) {
							String sn = Integer.toString(i);
							sn = sn.length() < 2 ? "0" + sn : sn;
							FIPosting fi = f.postings.get(fpseqn);
							if (fi != null) {
								out.println("		public static final class Posting" + sn + " extends Posting {");
								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(5) + "*/");
								out.println("			public static final String ACCOUNT = symbolicaccounts." + NameProvider.SYMBOLICACCOUNTS.getClassName() + Util.normalizeJavaName(fi.m_account) + ".id;");
								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(3) + "*/");
								out.println("			public static final char SIGN = \'" + Character.toString(fi.m_sign) + "\';");
								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(0) + "*/");
								out.println("			public static final String SEQUENCE_NUMBER = \"" + fi.m_seqnumber + "\";");

								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(4) + "*/");
								out.println("			public static final String SPECIAL_POSTING = \"" + fi.m_specialProc + "\";");
								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(10) + "*/");
								out.println("			public static final String IGNORE_C1_SPLITS = \"" + fi.m_ignoreC1split + "\";");
								out.println("			/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(8) + "*/");
								out.println("			public static final String EXPENDITURE_TYPE = \"" + fi.m_expenditure + "\";");
								out.println("		}");
							}
							i++;
						}
						out.println("	}");
					}
				}
			} catch (PayrollToolsException pte) {
				Logger.getDefault().warning("Error creating FIPosting for wage type " + m_name, pte);
			}

			if ((m_configs != null) && (!m_configs.isEmpty())) {
				for (Iterator cit = m_configs.values().iterator(); cit.hasNext();) {
					Configuration config = (Configuration) cit.next();
					out.println();
					// toJavaHeader opens a nested class for this configuration; the matching
					// closing brace is written at the end of the loop body.
					config.toJavaHeader(out, "\t");
					if (config.m_references != null && !config.m_references.isEmpty()) {
						for (Iterator it = config.m_references.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							WageType wt = (WageType) entry.getValue();
							out.print("\t\tpublic static final String " + entry.getKey());
							out.println(" = wagetypes." + wt.getNormilizedJavaName() + ".id;");
						}
						out.println();
					}
					if (config.m_valuation_bases != null && !config.m_valuation_bases.isEmpty()) {
						for (Iterator it = config.m_valuation_bases.iterator(); it.hasNext();) {
							ValuationBases vb = (ValuationBases) it.next();
							vb.toJava(out);
						}
						out.println();
					}
					if (config.m_averages != null && !config.m_averages.isEmpty()) {
						for (Iterator it = config.m_averages.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							String wt = Util.normalizeJavaName((String) entry.getKey());
							// Each average becomes a nested class named after the base wage type,
							// with NAME pointing at that wage type's id.
							out.println("		public static final class Average" + Util.normalizeJavaName(wt) + " extends AverageBase{ ");
							out.println("			public static final String NAME = " + NameProvider.WAGETYPE.getFullClassName() + wt + ".id;");
							for (Iterator lit = ((List) entry.getValue()).iterator(); lit.hasNext();) {
								// Each stored "TYPE = percent" string becomes a field, for example
								// "public static final double RATE = 50.00;".
								out.println("			public static final double " + lit.next() + ";");
							}
							out.println("		}");
						}
						out.println();
					}
					if (config.m_processing_classes != null && !config.m_processing_classes.isEmpty()) {
						for (Iterator it = config.m_processing_classes.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();

							String name = Util.normalizeJavaName((String) entry.getKey());
							String value = Util.normalizeJavaName((String) entry.getValue());
							// The constant takes the value of the processing class value constant
							// in the generated processing class for that class number.
							out.print("		public static final char " + NameProvider.PCLASS.getClassName() + name);
							out.println(" = " + NameProvider.PCLASS.getFullClassName() + name + "." + NameProvider.PCLASSVALUE.getValueName() + value + ";");
						}
						out.println();
					}
					if (config.m_evaluation_classes != null && !config.m_evaluation_classes.isEmpty()) {
						for (Iterator it = config.m_evaluation_classes.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							String name = Util.normalizeJavaName((String) entry.getKey());
							String value = Util.normalizeJavaName((String) entry.getValue());
							out.print("		public static final String " + NameProvider.ECLASS.getClassName() + name);
							out.println(" = " + NameProvider.ECLASS.getFullClassName() + name + "." + NameProvider.ECLASSVALUE.getValueName() + value + ";");
						}
					}
					out.println("	}");
				}
			}
			if (m_characteristic != null && m_characteristic.configs != null) {
				for (WageTypeCharacteristic.WageTypeCharacteristicConfig wccfg : m_characteristic.configs) {
					try {
						// Dashes are stripped from the characteristic dates, so "2020-01-01"
						// becomes "20200101" in both the class name and the constants.
						String end_date = wccfg.endDate.replace("-", "");
						String start_date = wccfg.startDate.replace("-", "");
						out.println("	public static final class Characteristic_" + Util.normalizeJavaName(end_date) + " extends Characteristic {");
						out.println("		public static final String  START_DATE = \"" + start_date + "\";");
						out.println("		public static final String  END_DATE = \"" + end_date + "\";");
						out.println("		/** ESG permissibility for primary wage type*/");
						out.println("		public static class ESGPermissible {");
						wccfg.esgToJava(out, "			");
						out.println("		}");
						out.println("		/** PSA permissibility for primary wage type*/");
						out.println("		public static class PSAPermissible {");
						wccfg.psaToJava(out, "			");
						out.println("		}");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(14) + "*/");
						// OP_INDICATOR is true only when the operation indicator character is 'A'.
						out.println("		public static final boolean OP_INDICATOR = " + Boolean.toString(wccfg.operationIndicator == 'A') + ";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(15) + "*/");
						out.println("		public static final String  TIME_UNIT = \"" + wccfg.timeUnit + "\";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(16) + "*/");
						out.println("		public static final char    INPUT_COMBINATION = '" + wccfg.inputCombination + "';");

						// The amount and number descriptions reuse the DDIC label of field 16;
						// index 0 of getInputCombinationDescription gives the amount text and
						// index 1 the number text.
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(16) + "*/");
						out.println("		public static final String    INPUT_COMBINATION_AMOUNT = \"" + wccfg.getInputCombinationDescription(0) + "\";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(16) + "*/");
						out.println("		public static final String    INPUT_COMBINATION_NUMBER = \"" + wccfg.getInputCombinationDescription(1) + "\";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(17) + "*/");
						out.println("		public static final double  MIN_AMOUNT = " + Double.toString(wccfg.minAmount) + ";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(18) + "*/");
						out.println("		public static final double  MAX_AMOUNT = " + Double.toString(wccfg.maxAmount) + ";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(19) + "*/");
						out.println("		public static final boolean ADD_TO_TOTAL_AMOUNT = " + Boolean.toString(wccfg.addToTotalAmount) + ";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(20) + "*/");
						out.println("		public static final String  INDIRECT_EVALUATION_MODULE = \"" + wccfg.indirectEvalModel + "\";");
						out.println("		/** Module specification */");
						out.println("		public static final String  MODULE_SPEC = \"" + wccfg.moduleSpec + "\";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(22) + "*/");
						out.println("		public static final String  ROUND_TYPE = \"" + wccfg.roundType + "\";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(23) + "*/");
						out.println("		public static final double  ROUND_DIVISOR = " + Double.toString(wccfg.roundDivisor) + ";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(24) + "*/");
						out.println("		public static final String  BONUS_INDICATOR = \"" + wccfg.bonusIndicator + "\";");
						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(25) + "*/");
						out.println("		public static final String  REDUCTION_METHOD = \"" + wccfg.reductionMethod + "\";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(26) + "*/");
						out.println("		public static final boolean OVERWRITE_BASIC_PAY = " + Boolean.toString(wccfg.overwriteBasicPay) + ";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(27) + "*/");
						out.println("		public static final String  MODULE_VARIANT_VALUATION = \"" + wccfg.moduleVariantIndirectValuation + "\";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(28) + "*/");
						out.println("		public static final double  MIN_NUMBER_AMOUNT = " + Double.toString(wccfg.minNumberValue) + ";");

						out.println("		/**" + WageTypes.this.m_country.getR3Functions().getDDICFieldName(29) + "*/");
						out.println("		public static final double  MAX_NUMBER_AMOUNT = " + Double.toString(wccfg.maxNumberValue) + ";");
						out.println("	}");
					} catch (PayrollToolsException pte) {
						Logger.getDefault().warning("Unable to convert Characteristic for Wage Type " + m_name, pte);
					}
				}

			}
			out.println("}");
		}

	}

	/**
	 * One valuation basis row of a configuration; m_name is the source field name (GVALA, PZALA or
	 * FZALA from initFromR3) and the percent is stored trimmed.
	 */
	protected static final class ValuationBases {
		private final String m_name;

		private final WageType m_wage_type;

		private final String m_valuation;

		private final String m_percent;

		protected ValuationBases(WageType wage_type, String name, String valuation, String percent) {
			m_wage_type = wage_type;
			m_name = name;
			m_valuation = valuation;
			// percent must not be null, since it is trimmed here.
			m_percent = percent.trim();
		}

		/**
		 * A valuation code of exactly two digits refers to a technical wage type. For example,
		 * "05" yields "/005"; anything else, including null, yields null.
		 */
		protected String extractWageType() {
			if (m_valuation != null && m_valuation.length() == 2 && Character.isDigit(m_valuation.charAt(0)) && Character.isDigit(m_valuation.charAt(1))) {
				return "/0" + m_valuation;
			} else {
				return null;
			}
		}

		/**
		 * Maps a valuation code to the Java expression for the TYPE constant. "K" or "K " maps to
		 * ValuationBase.K, and TS, TG and T map the same way. Two digits such as "12" produce a
		 * reference to the generated class of wage type "/012", ending in ".id". Any other value
		 * is emitted as a quoted string literal. The argument must not be null.
		 */
		protected String getValuationName(String abapString){
			if (abapString.equals("K") || abapString.equals("K ")) return "ValuationBase.K"; else
			if (abapString.equals("TS")) return "ValuationBase.TS"; else
			if (abapString.equals("TG")) return "ValuationBase.TG"; else
			if (abapString.equals("T") || abapString.equals("T ")) return "ValuationBase.T"; else
			if (abapString.length() == 2 && Character.isDigit(abapString.charAt(0)) && Character.isDigit(abapString.charAt(1))) return NameProvider.WAGETYPE.getFullClassName() + Util.normalizeJavaName("/0") + abapString + ".id"; else
			return "\"" + abapString + "\"";
		}
		
		
		/**
		 * Writes the nested ValuationBase class; it holds the K, TS, TG and T constants that
		 * getValuationName refers to, and generated valuation classes extend it.
		 */
		protected static void createSuperClass(PrintWriter out){
			out.println("	public static class ValuationBase{");
			out.println("		/** The valuation takes place with the corresponding wage-type-dependent constant valuation basis from the T510J table (Constant Valuations) */");
			out.println("		public final static String K = \"K\";");
			out.println("		/** The valuation takes place with a pay-scale-dependent constant valuation basis from the T510 table (Pay Scale Group) . Use this setting if you want to take account of the following criteria during the valuation of the wage type:");
			out.println("			Country Grouping");
			out.println("			Pay Scale Type");
			out.println("			Pay Scale Area");
			out.println("			Pay Scale Group");
			out.println("			Pay Scale Level");
			out.println("			Wage Type");
			out.println("		The system only reads the entries in table T510 in which all corresponding fields are filled */");
			out.println("		public final static String TS = \"TS\";");
			out.println("		/** The valuation takes place, as with the TS setting, using a constant valuation basis dependent on pay scale from the T510 table. However, if you use this setting, the system does not take account of the pay scale level. The system reads only the entries in which all fields under TS apart from the Pay Scale Level field are filled from table T510 */");
			out.println("		public final static String TG = \"TG\";");
			out.println("		/** The valuation takes place, as with the TS setting, using a constant valuation basis dependent on pay scale from the T510 table. The system does not take account of pay scale level or the pay scale group with this setting. The system reads only the entries in the T510 table in which all the fields under the fields apart from the Pay Scale Level and Pay Scale Group fields are filled */");
			out.println("		public final static String T = \"T\";");
			out.println("	};");
		}
		
		/**
		 * The doc comment text is chosen by the first letter of the name, so GVALA reads as the
		 * basis wage type, PZALA as the first derived and FZALA as the second derived. Any other
		 * letter leaves an empty doc comment.
		 */
		protected void toJava(PrintWriter out) {
			out.print("		/** ");
			switch (m_name.charAt(0)) {
				case 'P' :
					out.print("First derived wage type");
					break;
				case 'F' :
					out.print("Second derived wage type");
					break;
				case 'G' :
					out.print("Basis wage type");
					break;
			}
			out.println(" */");
			// An error line is written when the valuation code is empty or the percent is "0.00",
			// but the class is still generated after it.
			if (Util.isEmptyString(m_valuation) || m_percent.equals("0.00")) {
				out.println("		" + Util.getJavaErrorLine("Remove valuation or sepecify type and percent"));
			}
			out.println("		public final static class " + m_name + " extends ValuationBase {");
			out.println("			public final static String NAME = " + m_wage_type.getNormilizedFullJavaName() + ".id;");
			
			out.println("			public final static String TYPE = " + getValuationName(m_valuation) + ";");

			out.println("			public final static double PERCENT = "+ m_percent + ";");
			out.println("		}");

		}
	}

	public WageTypes() {
		m_country = null;
	}

	/**
	 * Reads everything from R3 at construction; any exception from the reads reaches the caller.
	 */
	public WageTypes(Country country) throws Exception {
		m_country = country;
		initFromR3();
	}

	/**
	 * initFromXml has an empty body, so this constructor only records the country.
	 */
	public WageTypes(Country country, String xmlFile) {
		m_country = country;
		initFromXml(xmlFile);
	}

	/**
	 * Writes an ISO-8859-1 XML document with one wagetype element per registered wage type, in
	 * name order because the map is a TreeMap.
	 */
	public void toXmlFile(String path, String file) throws IOException {
		PrintWriter out = m_country.getOutputWriter(path, file);
		out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		out.println("<root>");
		for (Iterator it = m_wage_types.values().iterator(); it.hasNext();) {
			((WageType) it.next()).toXml(out, m_country);
		}
		out.println("</root>");
		out.flush();
		out.close();
	}

	/**
	 * The lowercased package name doubles as the directory path under outputDir. The shared base
	 * class is written first, and then one file per wage type, named after its generated class.
	 */
	public void toJavaFiles(String outputDir) throws IOException {
		String packageName = NameProvider.WAGETYPE.getPackageName().toLowerCase();
		String outputPath = outputDir + File.separator + packageName.replace('.', File.separatorChar);
		new File(outputPath).mkdirs();
		createSuperClass(outputPath);
		for (Iterator it = m_wage_types.values().iterator(); it.hasNext();) {
			WageType wt = (WageType) it.next();
			String fileName = wt.getNormilizedJavaName() + ".java";
			PrintWriter out = m_country.getOutputWriter(outputPath, fileName);
			wt.toJava(out, packageName, m_country);
			out.flush();
			out.close();
		}
	}

	/**
	 * Exactly one entry per wage type name, sorted by name; every registration path goes through
	 * addWageTypeData.
	 */
	protected Map<String, WageType> m_wage_types = new TreeMap<String, WageType>();

	/**
	 * Registers a name as inactive with no comment; an existing entry, active or not, is returned
	 * unchanged.
	 */
	public WageType addDepricatedWageType(String name) {
		return addWageTypeData(name, null, null, false);
	}

	/**
	 * Creates each wage type once. A new entry is tagged with the name of every group parser whose
	 * country and name patterns both match, when a country is set. An existing entry is
	 * re-initialized only when an active row meets an inactive entry. Active entries are therefore
	 * never downgraded, and their comment is never replaced, whatever order rows arrive in.
	 */
	protected WageType addWageTypeData(String name, String language, String comment, boolean is_active) {
		if (name == null) {
			throw new IllegalArgumentException("Wage type name must be specified");
		}
		WageType wt = m_wage_types.get(name);
		if (wt == null) {
			wt = new WageType(name, comment, is_active);
			m_wage_types.put(name, wt);
			if (m_country != null) {
				for (Iterator git = m_groups_parser.iterator(); git.hasNext();) {
					WageTypeGroupParser wtgp = (WageTypeGroupParser) git.next();
					if (wtgp.isApplicable(m_country.getCountryName(), name)) {
						wt.m_attributes.addAttribute(Attributes.getAttributeDescrtiption(0, 1).name, wtgp.getName());
					}
				}
			}
		} else {
			if (is_active && !wt.m_is_active) {
				wt.init(name, comment, is_active);
			}
		}
		return wt;
	}

	protected void initFromXml(String xmlFile) {
	}

	protected void initFromR3() throws Exception {
		String country = m_country.getCountryName();
		String language = m_country.getLanguage();

		// getWageTypes fills both lists: wts gets one row per wage type and period, and averages
		// gets one row per averaged wage type and period.
		List<String[]> wts = new Vector<String[]>();
		List<String[]> averages = new Vector<String[]>();
		m_country.getR3Functions().getWageTypes(country, null, wts, averages, m_new_averages);
		Map wtDescr = m_country.getR3Functions().getWageTypeDescriptions(country);
		for (Iterator<String[]> it = wts.iterator(); it.hasNext();) {
			String[] result = it.next();
			String wage_type = result[0];
			String begda = result[1];
			String endda = result[2];
			String vklas = result[3];
			String aklas = result[4];
			String kumul = result[5];
			// Each triple is {field name, wage type, trimmed valuation code, percent}, taken from
			// result positions 6 to 14.
			String[][] valuation = { { "GVALA", result[7], result[6].trim(), result[8] }, { "PZALA", result[10], result[9].trim(), result[11] }, { "FZALA", result[13], result[12].trim(), result[14] } };

			// A missing description becomes the empty string so the wage type is still registered.
			String wage_type_descr = (String) wtDescr.get(wage_type);
			if (wage_type_descr == null) {
				wage_type_descr = "";
			} else {
				wage_type_descr = wage_type_descr.trim();
			}
			WageType wt = addWageTypeData(wage_type, language, wage_type_descr, true);
			Configuration config = wt.getConfig(begda, endda);
			// Each character of vklas is one processing class, named by dropping the leading digit
			// of 101 + pos. For example, pos 0 becomes "01" and pos 19 becomes "20". A blank value
			// is kept only if the country knows it as a processing class value.
			for (int pos = 0; pos < vklas.length(); pos++) {
				int pc = 101 + pos;
				String name = String.valueOf(pc).substring(1);
				String value = vklas.substring(pos, pos + 1);
				if (value.charAt(0) == ' ' && !m_country.isPCV(name, value)) {
					continue; // blank value that is not a known processing class value
				}
				config.addProcessingClassValue(name, value);
				m_country.addConfigProcessingClassValue(name, value);
			}

			// Pads odd-length evaluation class data to an even length, so the last two-character
			// slice below stays in range.
			if ((aklas.length() & 1) == 1) {
				// pad to an even length, each evaluation class takes two characters
				aklas += ' ';
			}
			for (int pos = 0; pos < aklas.length(); pos += 2) {
				// The name comes from (202 + pos) / 2 without its leading digit. For example, pos
				// 0 gives 101, so "01", and pos 2 gives 102, so "02". A two-blank value is kept
				// only if the country knows it.
				int pc = 202 + pos;
				String name = String.valueOf(pc / 2).substring(1);
				String value = aklas.substring(pos, pos + 2);
				if (value.charAt(0) == ' ' && value.charAt(1) == ' ' && !m_country.isECV(name, value)) {
					continue;
				}
				config.addEvaluationClassValue(name, value);
				m_country.addConfigEvaluationClassValue(name, value);
			}
			// Each set bit of the hex cumulation field names a cumulation wage type "/" + (101 +
			// pos). For example, bit 0 gives "/101" under reference KUMUL01, and bit 9 gives
			// "/110" under KUMUL10. The branch below zero-pads only the first nine.
			String cumulationFlags = Util.hex2Bit(kumul);
			for (int pos = 0; pos < cumulationFlags.length(); pos++) {
				if (cumulationFlags.charAt(pos) == '1') {
					int kumulWt = 101 + pos;
					String kumul_wage_type = "/" + String.valueOf(kumulWt);
					WageType wt1 = addDepricatedWageType(kumul_wage_type);
					if (pos < 9) {
						config.addWageType(wt1, "KUMUL0" + (pos + 1));
					} else {
						config.addWageType(wt1, "KUMUL" + (pos + 1));
					}
				}
			}
			for (int i = 0; i < valuation.length; i++) {
				String[] data = valuation[i];
				// Rows with no wage type in a valuation slot are skipped. Otherwise the basis wage
				// type is registered, and so is the "/0nn" wage type when the valuation code is
				// two digits.
				if (!Util.isEmptyString(data[1])) {
					WageType wt1 = addDepricatedWageType(data[1]);
					String refWagetype = config.addValuationWageType(wt1, data[0], data[2], data[3]).extractWageType();
					if (!Util.isEmptyString(refWagetype)) {
						addDepricatedWageType(refWagetype);
					}

				}
			}

		}

		// Row layout: 0 wage type, 1 and 2 dates, 3 base wage type, then a flag and percent pair
		// per kind. RATE uses positions 4 and 5, NUMBER 6 and 7, and AMOUNT 8 and 9. A kind is
		// recorded only when its flag is non-empty.
		String[] avg_names = { "RATE", "NUMBER", "AMOUNT" };
		for (Iterator<String[]> it = averages.iterator(); it.hasNext();) {
			String[] data = it.next();
			String wagetype = data[0];
			String startDate = data[1];
			String endDate = data[2];
			String basewagetype = data[3];

			WageType wt = addDepricatedWageType(wagetype);
			WageType wt1 = addDepricatedWageType(basewagetype);
			// Averages belong to the averaged wage type's configuration but are keyed by the base
			// wage type's name.
			Configuration config = wt.getConfig(startDate, endDate);

			for (int i = 0; i < 3; i++) {
				if (!Util.isEmptyString(data[4 + i * 2])) {
					config.addAverages(wt1, avg_names[i], data[4 + i * 2 + 1]);
				}
			}
		}

		// Group rows add a group attribute, with the group's description appended when one exists;
		// rows for unknown wage types are logged and skipped.
		Map groupNames = m_country.getR3Functions().getWageTypesGroupingDescription(country);
		for (Iterator it = m_country.getR3Functions().getWageTypesGrouping(country).iterator(); it.hasNext();) {
			String[] data = (String[]) it.next();
			WageType wagetype = m_wage_types.get(data[0]);
			if (wagetype == null) {
				Logger.getDefault().log(ILogger.Severity.WARNING, "Wagetype group reference non-existing wagetype: " + data[0] + " - " + data[1]);
				continue;
			}
			String description = (String) groupNames.get(data[1]);
			if (description != null) {
				data[1] = data[1] + " - " + description;
			}
			wagetype.m_attributes.addAttribute(Attributes.getAttributeDescrtiption(0, 2).name, data[1]);
		}

		for (Iterator it = m_country.getR3Functions().getWageTypeSource(country).iterator(); it.hasNext();) {
			String data[] = (String[]) it.next();
			WageType wagetype = m_wage_types.get(data[0]);
			if (wagetype == null) {
				Logger.getDefault().log(ILogger.Severity.WARNING, "Wagetype copy reference non-existing wagetype: " + data[0] + " - " + data[1]);
				continue;
			}
			// Each column of the source row is stripped of '-' and ':' in place, so "2020-01-01"
			// becomes "20200101", and stored under its own attribute index 3 + i.
			for (int i = 0; i < data.length; i++) {
				data[i] = data[i].replace("-", "");
				data[i] = data[i].replace(":", "");
				wagetype.m_attributes.addAttribute(Attributes.getAttributeDescrtiption(0, 3 + i).name, data[i]);
			}
		}

		for (Iterator it = m_country.getR3Functions().getInfoTypeWageTypeLinks(country, null).iterator(); it.hasNext();) {
			String[] result = (String[]) it.next();
			String info_type = result[0];
			String wage_type = result[1];
			String begda = result[2];
			String endda = result[3];

			WageType wt = m_wage_types.get(wage_type);

			// A link is invalid when the infotype is not four characters after trimming or the
			// wage type is unknown. Invalid links are skipped unless the country is in fix mode.
			// In fix mode a bad infotype with a known wage type passes through, and an unknown
			// non-blank wage type is registered as inactive.
			if (info_type.trim().length() != 4 || wt == null) {
				Logger.getDefault().log(ILogger.Severity.WARNING, "Incorrect info type/wage type link - \"" + info_type + "\"-\"" + wage_type + "\"");
				if (!m_country.isFixPayrollConfig()) {
					continue;
				}

			}
			if (wt == null) {
				if (wage_type.trim().length() == 0) {
					continue;
				}
				addDepricatedWageType(wage_type);
				wt = m_wage_types.get(wage_type);
			}
			m_country.addConfigInfoTypeLink(null, info_type, wage_type, begda, endda);
		}

		// Postings are attached only to wage types already registered. Column 5 is the account,
		// column 4 the sign (blank when missing), 1 the sequence number, 3 the start, 2 the end, 7
		// the C1 split flag, 6 the special processing and 8 the expenditure type.
		List<String[]> fiPostings = m_country.getR3Functions().getFIPostingInfo(country);
		for (Iterator it = fiPostings.iterator(); it.hasNext();) {
			String[] vals = (String[]) it.next();
			String lgart = vals[0];
			WageType wt = m_wage_types.get(lgart);
			if (wt != null) {
				char c = vals[4] == null || vals[4].length() == 0 ? ' ' : vals[4].charAt(0);
				FIPosting fi = new FIPosting(vals[5], c, vals[1], vals[3], vals[2], vals[7], vals[6], vals[8]);
				wt.addFIPosting(fi);
			} else {
				Logger.getDefault().warning("There is a posting for non-existent wage type " + lgart, null);
			}

		}

		// Characteristics attach only to wage types registered by this point, matched by name.
		Map<String, WageTypeCharacteristic> wtc = m_country.getWageTypeCharacteristics();
		for (Iterator<String> keysit = wtc.keySet().iterator(); keysit.hasNext();) {
			WageTypeCharacteristic c = wtc.get(keysit.next());
			WageType wt = m_wage_types.get(c.name);
			if (wt != null) {
				wt.addWageTypeCharacteristic(c);
			}
		}

	}

	public boolean exists(String wage_type) {
		return m_wage_types.containsKey(wage_type);
	}

	/**
	 * Writes the base class that every generated wage type class extends, with stub members whose
	 * bodies return null or nothing. It also holds the nested base classes Configuration,
	 * Characteristic, FIPosting, Posting, AverageBase and ValuationBase. getValueCanada is emitted
	 * only for country CA, compared case-insensitively.
	 */
	protected void createSuperClass(String outputDir) throws IOException {
		PrintWriter out = m_country.getOutputWriter(outputDir, NameProvider.WAGETYPE.getClassName() + ".java");
		out.println("package " + NameProvider.WAGETYPE.getPackageName() + ";");
		out.println("public class " + NameProvider.WAGETYPE.getClassName() + " {");
		out.println("	public operations.WageTypeDataBucket rate;");
		out.println("	public operations.WageTypeDataBucket number;");
		out.println("	public operations.WageTypeDataBucket amount;");
		out.println();
		out.println("	public " + NameProvider.WAGETYPE.getClassName() + "(){}");
		out.println("	public " + NameProvider.WAGETYPE.getClassName() + "(" + NameProvider.WAGETYPE.getClassName() + " wagetype) {}");
		if (TimeTypes.ACTIVE) out.println("	public " + NameProvider.WAGETYPE.getClassName() + "(" + NameProvider.TIMETYPE.getFullClassName() + " timetype) {}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " duplicate() { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " duplicate(String newWageType) { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " duplicateSet(String mask) { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " duplicateIncrement(String mask) { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " duplicateDecrement(String mask) { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " getCumulation(String type) { return null;}");
		out.println("	public final String getValue(" + NameProvider.PCLASS.getFullClassName() + " pclass) { return \" \";}");
		if(m_country.getCountryName().equalsIgnoreCase("CA")){
			out.println("	public final String getValueCanada(" + NameProvider.PCLASS.getFullClassName() + " pclass) { return \" \";}");
		}
		out.println("	public String getId() { return null;}");
		out.println("	public String hasValuationBasis() { return null;}");
		out.println("	public String hasValuationBasis(String type) { return null;}");
		out.println("	public final " + NameProvider.WAGETYPE.getClassName() + " getDerivedWageType(String type) { return null;}");
		out.println("	public final void evaluate(String type, String flags) { return ;}");
		out.println("	/** In the current work entry the fields specified are restored from the basic entry in the input table: N - Number field, R - Rate field,  A - Amount field */");
		out.println("	public final void restore(String flags) { }");
		out.println();
		out.println("	public static final class ID{");
		out.println("		final String ID;");
		out.println("		ID(String id){ ID = id; }");
		out.println("	};");
		out.println("	public static ID ID = null;");
		out.println();
		out.println("	public static class Configuration implements config.IConfiguration {};");
		out.println("	public static class Characteristic implements config.IConfiguration {};");
		out.println("	public static class FIPosting implements config.IConfiguration {};");
		out.println("	public static class Posting {};");
		out.println("	public static class AverageBase{};");
		ValuationBases.createSuperClass(out);
		out.println("}");
		out.flush();
		out.close();
	}

	/**
	 * Static and shared by every instance; filled by the static initializer when the class loads.
	 */
	protected static List<WageTypeGroupParser> m_groups_parser = new Vector<WageTypeGroupParser>();

	/**
	 * Tags wage types with a group name when a country and a wage type name both match its
	 * patterns.
	 */
	protected static class WageTypeGroupParser {

		protected final String m_name;

		protected final Pattern m_country_pattern;

		protected final Pattern m_name_pattern;

		protected WageTypeGroupParser(String name, String country_pattern, String name_pattern) {
			m_name = name;
			m_country_pattern = Pattern.compile(country_pattern);
			m_name_pattern = Pattern.compile(name_pattern);
		}

		protected boolean isApplicable(String country, String name) {
			// Both patterns use find(), so a match anywhere in the string is enough; for example,
			// a name pattern "^/" matches "/101".
			if (m_country_pattern.matcher(country).find() && m_name_pattern.matcher(name).find()) {
				return true;
			}
			return false;
		}

		protected String getName() {
			return m_name;
		}
	}

	static {
		// Reads the resource named after this class with a .properties suffix. wagetype.groups
		// lists comma-separated ids, and each id supplies id.name, id.country.regex and
		// id.id.regex. An IOException is logged, and the parsers added so far stay in the list.
		Properties properties = new Properties();
		try {
			String resourceName = WageTypes.class.getName().replace('.', '/') + ".properties";
			final InputStream is = WageTypes.class.getClassLoader().getResourceAsStream(resourceName);
			properties.load(is);
			String groupNames[] = properties.getProperty("wagetype.groups").split(",");
			for (int i = 0; i < groupNames.length; i++) {
				m_groups_parser.add(new WageTypeGroupParser(properties.getProperty(groupNames[i] + ".name"), properties.getProperty(groupNames[i] + ".country.regex"), properties
						.getProperty(groupNames[i] + ".id.regex")));
			}
		} catch (IOException e) {
			Logger.getDefault().error(null, e);
		}
	}

	/**
	 * Only names are copied, each as an inactive wage type; existing entries and all
	 * configurations, postings and characteristics of the other registry are left out.
	 */
	public void merge(WageTypes wts) {
		for (Iterator it = wts.m_wage_types.keySet().iterator(); it.hasNext();) {
			String wt = (String) it.next();
			addDepricatedWageType(wt);
		}
	}

}
