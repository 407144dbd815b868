// Stand-in for the Comala plugin.
package com.comalatech.workflow;

public class WorkflowException extends Exception {

  public WorkflowException(String message) {
    super(message);
  }

}
