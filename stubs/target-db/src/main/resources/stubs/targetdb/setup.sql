-- Stand-in for the target database's own catalog and functions that PostgreSQL lacks; the relay
-- (stubs.targetdb.TargetDbRelay) runs this once when it starts. Statements are separated by lines
-- holding only "--;".

-- Distribution of each table: hash on the primary key, or else on the first column (the target's
-- choice when a table names no distribution; the relay drops DISTRIBUTE BY clauses).
CREATE OR REPLACE VIEW public.pgxc_class AS
SELECT c.oid AS pcrelid,
       'H'::"char" AS pclocatortype,
       COALESCE((SELECT con.conkey FROM pg_catalog.pg_constraint con
                 WHERE con.conrelid = c.oid AND con.contype = 'p'),
                (SELECT ARRAY[min(a.attnum)] FROM pg_catalog.pg_attribute a
                 WHERE a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped)) AS pcattnum
FROM pg_catalog.pg_class c
JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
WHERE c.relkind IN ('r', 'p') AND n.nspname NOT IN ('pg_catalog', 'information_schema', 'pg_toast')
--;
-- nvl(a, b): b when a is null; also for a text value with a number in place of null.
CREATE OR REPLACE FUNCTION public.nvl(anycompatible, anycompatible) RETURNS anycompatible
    LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2)'
--;
CREATE OR REPLACE FUNCTION public.nvl(text, numeric) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2::text)'
--;
-- text = number compares as text, as the target does it implicitly.
CREATE OR REPLACE FUNCTION public.dws_text_eq_numeric(text, numeric) RETURNS boolean
    LANGUAGE sql IMMUTABLE AS 'SELECT $1 = $2::text'
--;
CREATE OR REPLACE FUNCTION public.dws_numeric_eq_text(numeric, text) RETURNS boolean
    LANGUAGE sql IMMUTABLE AS 'SELECT $1::text = $2'
--;
DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_catalog.pg_operator WHERE oprname = '='
                   AND oprleft = 'text'::regtype AND oprright = 'numeric'::regtype) THEN
        CREATE OPERATOR public.= (LEFTARG = text, RIGHTARG = numeric, FUNCTION = public.dws_text_eq_numeric);
    END IF;
    IF NOT EXISTS (SELECT 1 FROM pg_catalog.pg_operator WHERE oprname = '='
                   AND oprleft = 'numeric'::regtype AND oprright = 'text'::regtype) THEN
        CREATE OPERATOR public.= (LEFTARG = numeric, RIGHTARG = text, FUNCTION = public.dws_numeric_eq_text);
    END IF;
END
$$
