/*
 * Converts between notes stored with a 36-character header that starts with "ATIV" and the plain
 * text shown to users. ReadNote drops the header; WriteNote puts a header in front of edited text,
 * reusing the old note's header or building a new one. IsATIVNote applies the same
 * length-and-prefix rule.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

public class ATIVNoteFormat {

    /**
     * Returns 0 when the first n characters match and -1 otherwise. Callers test for length 36
     * first, so substring stays in range when n is 4.
     */
    public static int strncmp(String s1, String s2, int n)
    {
        int rc=-1;

        if (s1.substring(0, n).equals(s2.substring(0, n)) )
            rc = 0;

        return(rc);
    }

    public static boolean IsATIVNote(String ativNote)
    {
        boolean rc = false;

        if (ativNote.length() < 36) {
            LogUtil.e("ATIVNoteFormat", "Invalid characters received, returning string");
        } else {
            if (ativNote.startsWith("ATIV") == false) {
                LogUtil.e("ATIVNoteFormat", "Invalid note prefix, return string");
            } else {
                rc = true;
            }
        }

        return rc;
    }

    public static String ReadNote(String ativNote)
    {
        String regularNote;

        if ( ativNote.length() < 36 || strncmp(ativNote, "ATIV", 4) != 0 )
        {
            LogUtil.e("ATIVNoteFormat", "Invalid characters received, returning string");
            regularNote = ativNote;
        }
        else
        {
            // Everything after the header is note text. For example, "ATIV" plus 32 characters
            // plus "Hi&#xD;there" reads as "Hi", a newline, then "there".
            regularNote = ativNote.substring(36);
        }

        // Encoded carriage returns "&#xD;" are turned into newlines for display.
        return regularNote.replace("&#xD;","\n");

    }

    public static String WriteNote(String regularNote, String oldAtivNote)
    {
        StringBuilder sb = new StringBuilder();



        if ( oldAtivNote.length() < 36 || strncmp(oldAtivNote, "ATIV", 4) != 0 )
        {
            LogUtil.e("ATIVNoteFormat", "Invalid characters received, returning corrected string");
            // A missing or bad header is rebuilt as "ATIV" plus 32 filler characters, so the
            // result passes the 36-character check on the next read.
            sb.append("ATIV");
            sb.append("01234567890123456789012345678901");
            sb.append(regularNote);
        }
        else
        {
            sb.append(oldAtivNote.substring(0,36));
            sb.append(regularNote);
        }

        return (sb.toString());

    }
}
