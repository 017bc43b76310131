// A new account starts in the owner's home city.
CX.set("City", "Austin");
CX.info("City set to Austin");
