/*
 * Holds a parsed application definition: the fully qualified class whose main method is launched
 * and the jars, in document order, that form its class path.
 */
package com.taltalix.ftr.loader;

import java.util.ArrayList;
import java.util.List;

public class AppDefinition {

  private String mainClass;
  private List<JarResource> jarResources = new ArrayList<JarResource>();
  
  public String getMainClass() {
    return mainClass;
  }
  
  public void setMainClass(String mainClass) {
    this.mainClass = mainClass;
  }
  
  public List<JarResource> getJarResources() {
    return jarResources;
  }
  
  public void addJarResource(JarResource jarResource) {
    jarResources.add(jarResource);
  }
}
