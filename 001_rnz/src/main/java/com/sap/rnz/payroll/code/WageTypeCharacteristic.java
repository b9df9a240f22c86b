/*
 * Represents a named wage type characteristic as an ordered list of configuration lines, each
 * holding date strings, ESG and PSA group strings, amount and number limits, and valuation
 * settings. Each config line converts its one-character input-combination code to and from a
 * two-symbol form and a readable description. It can also print its ESG and PSA strings as Java
 * constant declarations to a PrintWriter. A static helper turns quoted amount text into a
 * locale-formatted number.
 */
package com.sap.rnz.payroll.code;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.LinkedList;

/**
 * This class represent the wagetype characteristics which is defined on Wagetype maintenance screen.
 *
 */
public class WageTypeCharacteristic {

	/**
	 * @param name  This is name of this wage type characteristic.
	 */
	public WageTypeCharacteristic(String name) {
		super();
		this.name = name;
	}

	/**
	 *
	 * This class defines one line configuration for this characteristic.
	 *
	 */
	public class WageTypeCharacteristicConfig {
		String endDate;
        String startDate;
        /**
         * Read one character per position by groupsToJava: a space skips that position, '1' means
         * permissible and any other character means permissible with warning.
         */
        String esgForPrimaryWageType;
        String psaForPrimaryWageType;
        char operationIndicator;
        String timeUnit;
        /**
         * Stored as ' ' or '0' to '9'; only those eleven codes map to a symbol pair in
         * getInputCombination.
         */
        char inputCombination;
        double minAmount;
        double maxAmount;
        boolean addToTotalAmount;
        String indirectEvalModel;
        String moduleSpec;
        String roundType;
        double roundDivisor;
        String bonusIndicator;
        String reductionMethod;
        boolean overwriteBasicPay;
        String moduleVariantIndirectValuation;
        double minNumberValue;
        double maxNumberValue;

        public WageTypeCharacteristicConfig(String endDate, String startDate, String esg, String psa, char opinn,
				String unit, char input, double lower, double upper, boolean total, String evalmodel, String modulespec, String rtype, double precise, String bonus, String red, boolean ow, String module, double minNum, double maxNum) {
			super();
			this.endDate = endDate;
			this.startDate = startDate;
			this.esgForPrimaryWageType = esg;
			this.psaForPrimaryWageType = psa;
			this.operationIndicator = opinn;
			this.timeUnit = unit;
			this.inputCombination = input;
			this.minAmount = lower;
			this.maxAmount = upper;
			this.addToTotalAmount = total;
			this.indirectEvalModel = evalmodel;
			this.moduleSpec = modulespec;
			this.roundType = rtype;
			this.roundDivisor = precise;
			this.bonusIndicator = bonus;
			this.reductionMethod = red;
			this.overwriteBasicPay = ow;
			this.moduleVariantIndirectValuation = module;
			this.minNumberValue = minNum;
			this.maxNumberValue =maxNum;
		}

		/**
		 * The first symbol describes the amount and the second the number/unit, as
		 * getInputCombinationDescription spells out. For example, '4' gives "+." (amount
		 * essential, number/unit optional). Any other code returns null.
		 */
		public String getInputCombination() {
	    	switch(inputCombination)
	    	{
	    	case ' ':	return("XX");
	    	case '0':	return("--");
	    	case '1':	return("+-");
	    	case '2':	return("-+");
	    	case '3':	return("**");
	    	case '4':	return("+.");
	    	case '5':	return(".+");
	    	case '6':	return("++");
	    	case '7':	return("..");
	    	case '8':	return("-.");
			case '9':	return(".-");
	    	default:
	    		return null;
	    	}
		}

		/**
		 * i equal to 0 selects the amount half and any other value selects the number/unit half.
		 * For example, code '5' with i=1 gives "Number/unit essential". An unknown code matches no
		 * branch, so the result is null.
		 */
		public String getInputCombinationDescription(int i) {
	    	String ret = null;

			String ic = getInputCombination();

			if("--".equals(ic)){
				ret =  i==0 ? "No amount" : "No number/unit";
			}
			if("XX".equals(ic)){
				ret =  i==0 ? "Either amount " : "Either number/unit";
			}
			if("+-".equals(ic)){
				ret =  i==0 ? "Amount essential" : "No number/unit";
			}
			if("-+".equals(ic)){
				ret =  i==0 ? "No amount" : "Number/unit essential";
			}
			if("**".equals(ic)){
				ret =  i==0 ? "At least amount" : "At least number/unit";
			}
			if("+.".equals(ic)){
				ret =  i==0 ? "Amount essential" : "Number/unit optional";
			}
			if(".+".equals(ic)){
				ret =  i==0 ? "Amount optional" : "Number/unit essential";
			}
			if("++".equals(ic)){
				ret =  i==0 ? "Amount essential" : "Number/unit essential";
			}
			if("..".equals(ic)){
				ret =  i==0 ? "Amount optional" : "Number/unit optional";
			}
			if("-.".equals(ic)){
				ret =  i==0 ? "No amount" : "Number/unit optional";
			}
			if(".-".equals(ic)){
				ret =  i==0 ? "Amount optional" : "No number/unit";
			}
	    	return ret;
		}


		/**
		 * Inverse of getInputCombination. The '?' sentinel means no pattern matched, so a null or
		 * unknown string leaves the field unchanged and returns false.
		 */
		public boolean setInputCombination(String ic) {
	    	char inpCmb = '?';
			if("--".equals(ic)) inpCmb =  '0';
			if("XX".equals(ic)) inpCmb =  ' ';
			if("+-".equals(ic)) inpCmb =  '1';
			if("-+".equals(ic)) inpCmb =  '2';
			if("**".equals(ic)) inpCmb =  '3';
			if("+.".equals(ic)) inpCmb =  '4';
			if(".+".equals(ic)) inpCmb =  '5';
			if("++".equals(ic)) inpCmb =  '6';
			if("..".equals(ic)) inpCmb =  '7';
			if("-.".equals(ic)) inpCmb =  '8';
			if(".-".equals(ic)) inpCmb =  '9';
	        if(inpCmb == '?')
	            return false;
	        else
	        {
	            inputCombination = inpCmb;
	            return true;
	        }
		}

		private void groupsToJava(PrintWriter out, String ident, String group, String name)
	    {
	      // The loop index becomes the constant's suffix, so names keep the character positions
	      // even when spaces are skipped. For example, group " 12" with name "ESG" emits ESG1 =
	      // "permissible" and ESG2 = "permissible with warning".
	      for(int i = 0; i < group.length(); i++)
	      {
	        char c = group.charAt(i);

	        if(c != ' ')
	        {
	          out.println(new StringBuilder().append(ident).append("/** ").append(name).append(i).append(" */").toString());
	          out.print(new StringBuilder().append(ident).append("public static final String ").append(name).append(i).append(" = \"").toString());
	          if(c == '1')
	            out.println("permissible\";");
	          else
	            out.println("permissible with warning\";");
	        }
	      }
	    }

		public void esgToJava(PrintWriter out, String ident)
	    {
	      groupsToJava(out, ident, esgForPrimaryWageType, "ESG");
	    }

		public void psaToJava(PrintWriter out, String ident)
        {
         groupsToJava(out, ident, psaForPrimaryWageType, "PSA");
        }
	}

	//WageTypeCharacteristic name
	public String name;
	/**
	 * Config lines stay in the order addConfig appended them.
	 */
	public LinkedList<WageTypeCharacteristicConfig> configs = new LinkedList<WageTypeCharacteristicConfig>();

	/**
	 *
	 * This method adds a wage type characteristic config to current characteristic.
	 *
	 * @param cfg Config line to add.
	 */
	public void addConfig(WageTypeCharacteristicConfig cfg) {
		configs.add(cfg);
	}
	
	public static String convertAmount(String amt){
		// Surrounding or embedded double quotes are removed before parsing. Blank text is treated
		// as zero, so it formats as "0" rather than the "0.00" returned for unparseable text.
		String temp = amt.replaceAll("\"", "");
		if(temp.trim().length()==0){
			temp="0";
		}
		try{
			double d = Double.parseDouble(temp);
			
			// Uses the default locale, so grouping and the decimal separator vary. For example,
			// "1234.567" gives "1,234.57" in an English locale, with at most two fraction digits.
			NumberFormat nf = NumberFormat.getInstance();
		    nf.setMaximumFractionDigits(2);
		    
		    return nf.format( d );
		} catch(NumberFormatException e){
			return "0.00";
		}
	}
	
}
