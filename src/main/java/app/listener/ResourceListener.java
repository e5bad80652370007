/*
 * Implementations must accept null, which is the not-found answer.
 */
package app.listener;

import java.io.File;

/**
 * Receives a dictionary's resource file (sound, image), or null when it is not found.
 */
public interface ResourceListener {
	void onResource(File file);
}
