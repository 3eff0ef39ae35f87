package com.briletro.mobilePS3.graphics;

/**
 * Перечень возможных критических состояний графического объекта
 */
public enum gObjectState {
	/**
	 * Renaming a constant changes its name() and valueOf() strings.
	 */
	None, DOWM, UP, MOVE
}
