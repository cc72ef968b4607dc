/*
 * Stand-in for the parser of the outside sqoop DDL parser: only the DDL statements this project
 * handles. One statement, optionally ended by ';':
 *   TRUNCATE TABLE t
 *   ALTER TABLE t ADD [COLUMN] c type ... | ADD (c1 type ..., c2 type ...)
 *   ALTER TABLE t DROP [COLUMN] c | DROP (c1, c2)
 *   ALTER TABLE t MODIFY [COLUMN] c type ... | MODIFY (c1 type ..., c2 type ...)
 *   ALTER TABLE t ALTER [COLUMN] c [SET DATA] TYPE type
 *   COMMENT ON COLUMN [schema.]t.c IS 'text' | NULL
 * Anything else is a syntax error.
 */
parser grammar OracleParse;

options {
    tokenVocab = MySqlLexer;
}

@members {
    // A syntax error ends the parse with an exception instead of being recovered from.
    {
        removeErrorListeners();
        addErrorListener(SyntaxErrorListener.INSTANCE);
    }
}

sqlStatement
    : ddlStatement SEMI? EOF
    ;

ddlStatement
    : truncateTable
    | alterTable
    | commentOnColumn
    ;

truncateTable
    : TRUNCATE TABLE? tableName ((DROP | REUSE) STORAGE)?
    ;

alterTable
    : ALTER TABLE tableName alterSpecification (COMMA alterSpecification)*
    ;

alterSpecification
    : ADD COLUMN? (columnDefinition | LPAREN columnDefinitionList RPAREN)         # addColumn
    | DROP COLUMN? (columnName | LPAREN columnName (COMMA columnName)* RPAREN)
          (CASCADE CONSTRAINTS?)?                                                # dropColumn
    | MODIFY COLUMN? (columnDefinition | LPAREN columnDefinitionList RPAREN)      # modifyColumn
    | ALTER COLUMN? columnName (SET DATA)? TYPE dataType                         # alterColumn
    ;

commentOnColumn
    : COMMENT ON COLUMN identifier DOT identifier (DOT identifier)? IS (STRING | NULL)
    ;

columnDefinitionList
    : columnDefinition (COMMA columnDefinition)*
    ;

columnDefinition
    : columnName dataType? columnAttribute*
    ;

// A type is one or more words with optional argument lists, e.g. NUMBER(10,2),
// INT(11) UNSIGNED, TIMESTAMP(6) WITH LOCAL TIME ZONE.
dataType
    : ID (ID | typeArguments)*
    ;

typeArguments
    : LPAREN typeArgument (COMMA typeArgument)* RPAREN
    ;

typeArgument
    : MINUS? INTEGER_LITERAL ID?
    | STAR
    | STRING
    ;

columnAttribute
    : NOT NULL                                          # notNullAttribute
    | NULL                                              # nullAttribute
    | DEFAULT defaultValue                              # defaultAttribute
    | COMMENT STRING                                    # commentAttribute
    | CONSTRAINT identifier                             # otherAttribute
    | PRIMARY KEY                                       # otherAttribute
    | UNIQUE KEY?                                       # otherAttribute
    | AUTO_INCREMENT                                    # otherAttribute
    | ZEROFILL                                          # otherAttribute
    | (CHARACTER SET | CHARSET) (identifier | STRING)   # otherAttribute
    | COLLATE (identifier | STRING)                     # otherAttribute
    | ON UPDATE defaultValue                            # otherAttribute
    | FIRST                                             # otherAttribute
    | AFTER columnName                                  # otherAttribute
    ;

defaultValue
    : NULL                                                          # nullDefault
    | STRING                                                        # stringDefault
    | BIT_STRING                                                    # bitDefault
    | (PLUS | MINUS)? (INTEGER_LITERAL | DECIMAL_LITERAL)           # numberDefault
    | ID (LPAREN (defaultValue (COMMA defaultValue)*)? RPAREN)?     # expressionDefault
    | LPAREN defaultValue RPAREN                                    # expressionDefault
    | defaultValue (STAR | SLASH | PLUS | MINUS | CONCAT) defaultValue  # expressionDefault
    ;

tableName
    : identifier (DOT identifier)?
    ;

columnName
    : identifier
    ;

identifier
    : ID
    | QUOTED_ID
    | BACKTICK_ID
    | nonReservedKeyword
    ;

nonReservedKeyword
    : AFTER | AUTO_INCREMENT | CASCADE | CHARSET | COMMENT | CONSTRAINTS | DATA | FIRST
    | KEY | REUSE | STORAGE | TYPE | UPDATE | ZEROFILL
    ;
