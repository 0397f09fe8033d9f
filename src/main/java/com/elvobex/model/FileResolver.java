/*
 * Declares one operation that turns a file name into a File.
 */
package com.elvobex.model;

import java.io.File;

public interface FileResolver {
    File resolveFile(String fileName);
}
