package org.welvelix.groovyscript.text;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.resolver.ResourceResolver;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

/**
 * Compiles the GTMPL templates, Groovy's template syntax, and keeps them compiled.
 */
public class TemplateService {

  private final SimpleTemplateEngine engine = new SimpleTemplateEngine();

  private final Map<String, Template> templates = new ConcurrentHashMap<>();

  /**
   * @param  url URL of the template.
   * @param  resolver Resolver reading the template's text, in UTF-8.
   * @return The compiled template, compiled once per URL.
   * @throws Exception When the template can't be read or doesn't compile.
   */
  public Template getTemplate(String url, ResourceResolver resolver) throws Exception {
    Template template = templates.get(url);
    if (template == null) {
      try (InputStream in = resolver.getInputStream(url)) {
        template = engine.createTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      templates.put(url, template);
    }
    return template;
  }
}
