/*
 * Wraps a string and encodes it on request; parse only stores the text, so a null text fails first
 * in encode, when getBytes is called on it.
 */
package app.codec;

import android.util.Base64;
import java.nio.charset.StandardCharsets;

/**
 * Text passed from Java into the page: base64 of its UTF-8 bytes, as the page's encode64 writes it
 * and ForaApp.decode reads it.
 */
public class TextCodec {
	private final String text;

	private TextCodec(String text) {
		this.text = text;
	}

	public static TextCodec parse(String text) {
		return new TextCodec(text);
	}

	public String encode() {
		// NO_WRAP leaves out line breaks, so the value stays on one line wherever it is embedded.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
