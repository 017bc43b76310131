// interview client script (test fixture)
