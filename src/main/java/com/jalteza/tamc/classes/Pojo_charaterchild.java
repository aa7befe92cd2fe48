package com.jalteza.tamc.classes;

import java.io.Serializable;

/**
 * One child entry of a Pojo_chracerdata; Serializable so that its list serializes with it.
 */
public class Pojo_charaterchild implements Serializable {
}
