/* Stand-in for the Kettle annotation org.pentaho.di.core.annotations.Step: only the elements this project sets. */
package org.pentaho.di.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a StepMetaInterface class as a step plug-in; the host finds it by this annotation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
    /**
     * Key the step is stored under in transformations.
     */
    String id();

    /**
     * Message key (in i18nPackageName) of the name shown to users.
     */
    String name();

    String description() default "";

    /**
     * Class path resource of the step's icon.
     */
    String image() default "";

    String categoryDescription() default "";

    String i18nPackageName() default "";
}
