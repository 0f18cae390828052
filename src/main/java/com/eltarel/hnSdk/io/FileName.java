package com.eltarel.hnSdk.io;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileName {
    /**
     * Inserts the counter before the extension and keeps the parent directory. For example,
     * "/a/test.txt" with 2 gives "/a/test(2).txt", and "test" with 2 gives "test(2)".
     */
    public static String newFileName(String path, int counter){
        //	- extract the base name from the given name;
        // if test.txt is the given file, the base name is test.
        // this means, we strip off the extension from the name of file
        String parentDir = new File(path).getParent();

        //name of the file
        String name = new File(path).getName();

        //extracted base name
        String baseName = FilenameUtils.getBaseName(name);

        //extension of the file
        String extension = FilenameUtils.getExtension(name);

        String extensionAppendix;


        // if the extension is not an empty string, prefix it with a dot.
        // Example: a file named "test" has an empty extension, "test.txt" does not.
        // this is done because we want a dot only if an extension is present.
        if(! extension.trim().equals(""))
            extensionAppendix = "." + extension;
        else
            extensionAppendix = extension;

        String newName = baseName + "(" + counter + ")" + extensionAppendix;

        if(parentDir != null)
            newName = parentDir + File.separator + newName;


        return newName;
    }

    /**
     * Returns the index of the last dot, or -1. For example, "a.b.txt" gives 3. A name with no dot
     * gives -1, and so does "a.", because split drops trailing empty parts.
     */
    public static int getExtensionPosition(String name){
        String[] array = name.split("\\.");
        int pos = -1;

        if(array.length > 1){
            int lastElementLength = array[array.length - 1].length();
            //pos is the position of the dot
            pos = name.length() - lastElementLength - 1;
        }

        return pos;
    }


    /**
     * Tries name(1), name(2) and so on until the path does not exist. savingPath is joined as is,
     * so it needs a trailing separator.
     */
    public static String newFileName(String savingPath, String name){
        int copyNumber = 1;
        String fullFilePath = savingPath + name;

        File file = new File(fullFilePath);
        while(file.exists()){
            String newFileName = newFileName(fullFilePath, copyNumber);
            file = new File(newFileName);
            copyNumber++;
        }

        return file.getAbsolutePath();
    }
}
