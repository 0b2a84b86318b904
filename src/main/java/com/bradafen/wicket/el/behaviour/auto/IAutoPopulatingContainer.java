package com.bradafen.wicket.el.behaviour.auto;

import java.util.Map;

import org.apache.wicket.Component;

/**
 * Implemented by containers that take part in auto-population and receive the added components
 * afterwards.
 */
public interface IAutoPopulatingContainer
{
    /**
     * Called after auto-population has added the EL components to this container.
     * 
     * @param components the components that were added
     */
    public void onAfterPopulate(Map<String, Component> components);
    public AutoPopulateBehaviour getAutoPopulateBehaviour();
}
