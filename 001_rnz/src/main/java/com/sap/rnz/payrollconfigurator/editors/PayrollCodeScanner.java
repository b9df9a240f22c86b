package com.sap.rnz.payrollconfigurator.editors;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;

/**
 * Colours the code of a payroll editor: Java as the Java editor does, and on
 * top the words that the subclass gives a colour preference key for, with the
 * colours of the "&lt;prefix&gt;&lt;key&gt;" preferences (and their _bold and
 * _italic flags).
 */
public abstract class PayrollCodeScanner implements ITokenScanner {

	private final String prefix;
	private final RuleBasedScanner javaScanner;
	private final IColorManager colorManager;
	private IDocument document;
	private Map tokens = new HashMap();

	protected PayrollCodeScanner(RuleBasedScanner javaScanner, IColorManager colorManager, String prefix) {
		this.javaScanner = javaScanner;
		this.colorManager = colorManager;
		this.prefix = prefix;
	}

	/**
	 * @return the preference key of the colour of the given word, null when
	 *         it keeps the Java colour
	 */
	protected abstract String getColorKey(String word);

	public void setRange(IDocument document, int offset, int length) {
		this.document = document;
		javaScanner.setRange(document, offset, length);
	}

	public IToken nextToken() {
		IToken token = javaScanner.nextToken();
		if (token.isEOF() || token.isWhitespace()) {
			return token;
		}
		String key = getColorKey(getTokenText());
		if (key == null) {
			return token;
		}
		return getToken(key);
	}

	public int getTokenOffset() {
		return javaScanner.getTokenOffset();
	}

	public int getTokenLength() {
		return javaScanner.getTokenLength();
	}

	private String getTokenText() {
		try {
			return document.get(getTokenOffset(), getTokenLength());
		} catch (BadLocationException e) {
			return null;
		}
	}

	private IToken getToken(String key) {
		IToken token = (IToken) tokens.get(key);
		if (token == null) {
			IPreferenceStore store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();
			String prefKey = prefix + key;
			int style = SWT.NORMAL;
			if (store.getBoolean(prefKey + "_bold")) { //$NON-NLS-1$
				style |= SWT.BOLD;
			}
			if (store.getBoolean(prefKey + "_italic")) { //$NON-NLS-1$
				style |= SWT.ITALIC;
			}
			token = new Token(new TextAttribute(colorManager.getColor(
					PreferenceConverter.getColor(store, prefKey)), null, style));
			tokens.put(key, token);
		}
		return token;
	}
}
