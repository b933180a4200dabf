package com.syrovik.androidsdk.net.models;

import java.io.Serializable;

/**
 * Base class for API models
 */
public abstract class BaseApiModel implements Serializable {

}
