/*
 * Part of the stand-in R/3 system behind the SAP JCo stand-in (see JCO.java):
 * a logged-on connection (client, user, logon language).
 */
package stubs.r3;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

public class R3Session {
	private final R3System system;
	private final String client;
	private final String user;
	private final String language;

	R3Session(R3System system, String client, String user, String language) {
		this.system = system;
		this.client = client;
		this.user = user;
		this.language = language == null || language.trim().length() == 0 ? "EN" : language.trim().toUpperCase();
	}

	public R3System getSystem() {
		return system;
	}

	public String getSystemId() {
		return system.getSystemId();
	}

	public String getClient() {
		return client;
	}

	public String getUser() {
		return user;
	}

	/** The one-letter SAP language key of the logon language (SPRSL). */
	public String getLanguageKey() {
		return FunctionModules.languageKey(language);
	}

	public IFunctionTemplate getFunctionTemplate(String name) {
		return system.getFunctionTemplate(name);
	}

	public void execute(JCO.Function function) {
		FunctionModules.call(this, function);
	}
}
