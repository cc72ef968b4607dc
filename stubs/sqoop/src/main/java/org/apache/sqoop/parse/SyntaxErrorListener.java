/* Stand-in for the outside sqoop DDL parser: error listener of its lexer and parser. */
package org.apache.sqoop.parse;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Turns the first lexing or parsing error into an exception, so a statement the grammar does not
 * cover is rejected as a whole rather than read in part.
 */
public final class SyntaxErrorListener extends BaseErrorListener {
    /**
     * Shared instance; the listener keeps no state.
     */
    public static final SyntaxErrorListener INSTANCE = new SyntaxErrorListener();

    private SyntaxErrorListener() {
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        throw new ParseCancellationException("line " + line + ":" + charPositionInLine + " " + msg, e);
    }
}
