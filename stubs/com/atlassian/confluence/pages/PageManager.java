// Stand-in for Confluence.
package com.atlassian.confluence.pages;

public class PageManager {
}
