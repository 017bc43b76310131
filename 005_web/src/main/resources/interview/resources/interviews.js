/* interview client script: reads #opa-page-json and renders the screen */
