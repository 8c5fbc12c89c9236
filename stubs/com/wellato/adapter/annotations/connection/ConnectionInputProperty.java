// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.annotations.connection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectionInputProperty {
    String displayName();
    UIFieldType uiFieldType();
    int order();
    String example() default "";
    String description() default "";
    Mapping[] possibleValues() default {};
    ConnectionInputPropertyChildDependency[] children() default {};
    ConnectionInputPropertyParentDependency[] parent() default {};

    enum UIFieldType { TEXTBOX, PASSWORD }
}
