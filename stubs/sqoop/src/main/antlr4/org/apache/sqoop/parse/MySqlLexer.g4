/*
 * Stand-in for the lexer of the outside sqoop DDL parser: only the tokens of the DDL statements
 * this project handles (truncate table, alter table add/drop/modify/alter column, comment on column).
 * Keywords are case-insensitive; strings follow MySQL quoting (doubled quote or backslash escape).
 */
lexer grammar MySqlLexer;

options {
    caseInsensitive = true;
}

@members {
    // A token the grammar cannot read ends the parse with an exception instead of being skipped.
    {
        removeErrorListeners();
        addErrorListener(SyntaxErrorListener.INSTANCE);
    }
}

// Keywords
ADD             : 'ADD';
AFTER           : 'AFTER';
ALTER           : 'ALTER';
AUTO_INCREMENT  : 'AUTO_INCREMENT';
CASCADE         : 'CASCADE';
CHARACTER       : 'CHARACTER';
CHARSET         : 'CHARSET';
COLLATE         : 'COLLATE';
COLUMN          : 'COLUMN';
COMMENT         : 'COMMENT';
CONSTRAINT      : 'CONSTRAINT';
CONSTRAINTS     : 'CONSTRAINTS';
DATA            : 'DATA';
DEFAULT         : 'DEFAULT';
DROP            : 'DROP';
FIRST           : 'FIRST';
IS              : 'IS';
KEY             : 'KEY';
MODIFY          : 'MODIFY';
NOT             : 'NOT';
NULL            : 'NULL';
ON              : 'ON';
PRIMARY         : 'PRIMARY';
REUSE           : 'REUSE';
SET             : 'SET';
STORAGE         : 'STORAGE';
TABLE           : 'TABLE';
TRUNCATE        : 'TRUNCATE';
TYPE            : 'TYPE';
UNIQUE          : 'UNIQUE';
UPDATE          : 'UPDATE';
ZEROFILL        : 'ZEROFILL';

// Punctuation and operators
SEMI            : ';';
COMMA           : ',';
DOT             : '.';
LPAREN          : '(';
RPAREN          : ')';
STAR            : '*';
PLUS            : '+';
MINUS           : '-';
SLASH           : '/';
CONCAT          : '||';

// Literals
BIT_STRING      : 'B\'' [01]* '\'';
STRING          : '\'' ( '\\' . | '\'\'' | ~['\\] )* '\'';
DECIMAL_LITERAL : DIGIT+ '.' DIGIT* EXPONENT?
                | '.' DIGIT+ EXPONENT?
                | DIGIT+ EXPONENT
                ;
INTEGER_LITERAL : DIGIT+;

// Identifiers: plain, "double quoted" (Oracle) and `backticked` (MySQL)
ID              : ID_START ID_PART*;
QUOTED_ID       : '"' ( ~'"' | '""' )+ '"';
BACKTICK_ID     : '`' ( ~'`' | '``' )+ '`';

// Ignored
BLOCK_COMMENT   : '/*' .*? '*/' -> skip;
LINE_COMMENT    : ( '--' | '#' ) ~[\r\n]* -> skip;
WS              : [ \t\r\n\f]+ -> skip;

fragment DIGIT    : [0-9];
fragment EXPONENT : 'E' [+-]? DIGIT+;
fragment ID_START : [A-Z_] | '\u0080'..'\uFFFE';
fragment ID_PART  : [A-Z0-9_$#] | '\u0080'..'\uFFFE';
