/*
 * Subclasses FileProvider without adding members, so all its behaviour comes from the library.
 */
package com.rennerex.app;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
