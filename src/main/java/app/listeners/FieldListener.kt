package app.listeners

/**
 * The field side of a screen controller (see app.screens.ControllerActions, which declares the
 * field callbacks: onAction, onKeyEvent, onFieldFocus, onFieldEvent).
 */
interface FieldListener
