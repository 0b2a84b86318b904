package com.bradafen.wicket.el.comp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is an annotation to suppress the warning about 
 * a class being a concrete class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SuppressConcreteClassWarning {

}
